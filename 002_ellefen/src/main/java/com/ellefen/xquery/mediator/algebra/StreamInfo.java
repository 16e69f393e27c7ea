package com.ellefen.xquery.mediator.algebra;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Describes one input stream of a plan; its type is one of the constants below. An intermediate
 * stream info points to its previous info, and an info keeps a list of all the infos that follow
 * it.
 */
public class StreamInfo
{
  public static final int DOC  = 1;
  public static final int EXTVAR = 2;
  public static final int EJF  = 3;
  public static final int DIR  = 4;
  public static final int DOCVAR = 5;
  public static final int DIRVAR = 6;
  public static final int HTTP = 7;
  
  private int type;
  private String projectionId;
  private String name;
  private int arity;           // i.e. the number of variables the external function accepts
  private boolean isIntermediate;    // not owning the input but providing the input
  
  private StreamInfo previous;
  private List allNext;        // points to all stream infos following this stream info.
  
  private Object nextPlanContext;    // next plan  who will assume control  see EJFPlan
    
  public StreamInfo (final int type, final String projectionId, final String name)
  {
    assert(type == DOC || type == EXTVAR || type == EJF || type == DIR || type == DOCVAR || type == DIRVAR || type == HTTP);
    assert(projectionId != null);
    
    this.type = type;
    this.name = name;
    // Arity starts at 1 for the document and directory types and at 0 otherwise. Only EJF and HTTP
    // infos may change or read it.
    this.arity = (type == DOC || type == DIR || type == DOCVAR || type == DIRVAR) ? 1 : 0;
    this.projectionId = projectionId;
    this.previous = null;
    // The shared immutable empty list; it cannot be added to. addNext replaces it on the first
    // add.
    this.allNext = Collections.EMPTY_LIST;
  }

  public void setArity(int arity)
  {
    assert(arity >= 0);
    assert(this.type == EJF || this.type == HTTP  );

    this.arity = arity;
  }

  public String getProjectionId()
  {
    assert(this.projectionId != null);

    return this.projectionId;
  }

  public String getName()
  {
    return this.name;
  }

  public void setName(final String name)
  {
    assert(name != null);

    this.name = name;
  }

  public int getArity()
  {
    assert(this.type == EJF || this.type == HTTP );

    return this.arity;
  }

  public boolean isIntermediate()
  {
    return isIntermediate;
  }

  public void setIntermediate(final boolean isIntermediate)
  {
    this.isIntermediate = isIntermediate;
  }

  public boolean isDoc()
  {
    return this.type == DOC;
  }
  public boolean isExtVar()
  {
    return this.type == EXTVAR;
  }
  public boolean isEJF()
  {
    return this.type == EJF;
  }

  public boolean isDir()
  {
    return this.type == DIR;
  }
  
  public boolean isDocByVar()
  {
    return this.type == DOCVAR;
  }
  
  public boolean isDirByVar()
  {
    return this.type == DIRVAR;
  }
  
  public boolean isHttp()
  {
    return this.type == HTTP;
  }
    
  // Only allows converting an intermediate stream info into type EXTVAR.
  public void setType(final int type)
  {
    assert(type == EXTVAR);
    // Check assumption that set is only called for previous/next stream infos.
    assert(isIntermediate);

    this.type = type;
  }

  public void setPrevious(final StreamInfo previous)
  {
    assert (previous != null);
    // Check assumption that setPrevious is only called for previous/next stream infos.
    assert(isIntermediate);

    this.previous = previous;
  }

  public StreamInfo getPrevious()
  {
    return this.previous;
  }

  public void addNext(final StreamInfo next)
  // add successor as being part of a previous, next relationship
  {
    assert(next != null);
    assert(next.isIntermediate());
    assert( !(allNext.contains(next))); //check if next has already been added

    // The first successor needs a new ArrayList because EMPTY_LIST throws on add.
    if(allNext.size() == 0)
    {
      allNext = new ArrayList();
      boolean result;
      result = allNext.add(next);
      assert(result == true);
    }
    else
    {
      boolean result;
      result = allNext.add(next);
      assert(result == true);
    }
  }

  /**
   * Returns the live list, which is the immutable empty list when there are no successors.
   */
  public List getAllNext()
  {
    return this.allNext;
  }
  
  public void resetAllNext()
  {
    // Returns to the shared empty list. A later addNext allocates a new list.
    this.allNext = Collections.EMPTY_LIST;
  }

  public void setNextPlanContext(final Object nextPlanContext)
  {
    this.nextPlanContext = nextPlanContext;
  }

  public Object getNextPlanContext()
  {
    return this.nextPlanContext;
  }
}
