/*
 * Wraps a stream and filters the namespace declarations of each event 1 so that only those
 * changing the in-scope bindings are reported. A stack of prefix-to-URI maps (allStack) and a
 * stack of filtered lists (elementStack) grow at event 1 and shrink at event 2, while nsCounts
 * records per level whether anything was pushed. Stream switches (13) are followed internally, so
 * the caller sees one stream and bindings carry across sub-streams.
 */
package com.ellefen.xquery.stream;

import com.ellefen.xquery.util.UnsynchronizedStack;
import com.ellefen.xquery.util.XQueryException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

public class FixNSXQueryStreamReader extends DelegateXQueryStreamReader {
  boolean init=false;
  UnsynchronizedStack allStack;
  UnsynchronizedStack elementStack;
  List currentNS;
  /**
   * Raw declaration count per open level; doubled when full, e.g. at level 10 a length-10 array
   * becomes length 20.
   */
  int nsCounts[]=new int[10];
  int level=0;

  public FixNSXQueryStreamReader(XQueryStreamReader xqsr) {
    super(xqsr);  
  }

  @Override
  public int getNamespaceCount() {
    assert getEventType()==1;
    return currentNS.size();
  }

  @Override
  public String getNamespacePrefix(int index) {
    assert getEventType()==1;

    String prefix=((NamespaceData)currentNS.get(index)).prefix;
    // An empty-string prefix is reported as null; null and non-empty prefixes pass unchanged.
    return prefix==null || prefix.length()!=0?prefix:null;
  }

  @Override
  public String getNamespaceURI(int index) {
    assert getEventType()==1;

    return ((NamespaceData)currentNS.get(index)).uri;
  }

  @Override
  protected int _next() throws XQueryException {
    for(;;){
      int evt=super._next();
      switch(evt){
        case 1:
          {
            int nbNamespaces=super.getNamespaceCount();

            if(nbNamespaces!=0){
              // Created on the first event 1 that declares anything, with an empty map at the
              // bottom as the outermost scope.
              if(!init){
                init=true;
                allStack=new UnsynchronizedStack();
                elementStack=new UnsynchronizedStack();

                allStack.push(new HashMap());
              }

              // Cloned so this level's changes leave the parent's bindings intact for event 2 to
              // restore. Example: parent maps p to u1; child declares p=u1 and q=u2; p is
              // unchanged and dropped, q is kept, so getNamespaceCount() returns 1.
              HashMap hm=(HashMap)((HashMap)allStack.peek()).clone();
              currentNS=new ArrayList();
              for(int i=0; i<nbNamespaces;i++){
                String NSPrefix=super.getNamespacePrefix(i);

                // Map key used for the default (null) prefix.
                String NSPrefixHash=NSPrefix==null?"":NSPrefix;

                if(NSPrefixHash.equals("xml")){
                  // Reserved xml prefix: skip this declaration.
                  continue;
                }

                String NSURI=super.getNamespaceURI(i);
                String NSStored=(String)hm.get(NSPrefixHash);
                if(NSStored==null){
                  // Undeclaring a prefix that is not bound changes nothing and is dropped.
                  if(NSURI.length()!=0){
                    hm.put(NSPrefixHash, NSURI);
                    currentNS.add(new NamespaceData(NSPrefix,NSURI));
                  } // else : do nothing. This is what we want.
                } else {
                  // If this element overwrites a namespace, add it to the current NS list.
                  if(NSURI==null || NSURI.length()==0){
                    // Remove *exactly* the prefix! That is, null!

                    if(NSPrefix==null){
                      // Only the default prefix is unbound; an empty URI for a bound non-empty
                      // prefix is dropped.
                      hm.remove(NSPrefixHash);

                      // Remove the previous default-prefix entry from the current NS list.
                      ListIterator li=currentNS.listIterator();
                      while(li.hasNext()){
                        NamespaceData nd=(NamespaceData)li.next();
                        if(nd.prefix!=null && nd.prefix.equals(NSPrefixHash)){
                          li.remove();
                          break;
                        }
                      }
                      currentNS.add(new NamespaceData(NSPrefix,NSURI));
                    }
                  } else if(!NSURI.equals(NSStored)){
                    hm.put(NSPrefixHash, NSURI);
                    currentNS.add(new NamespaceData(NSPrefix,NSURI));
                  }
                }
              }
              // Pushed whenever the raw count is non-zero, the same test event 2 applies to
              // nsCounts before popping.
              allStack.push(hm);
              elementStack.push(currentNS);
            } else {
              currentNS=Collections.EMPTY_LIST;
            }

            if(level==nsCounts.length){
              int[] cp=new int[nsCounts.length*2];
              System.arraycopy(nsCounts,0,cp,0,nsCounts.length);
              nsCounts=cp;
            }
            nsCounts[level++]=nbNamespaces;
          }
          return 1;
        case 2:
          {
            // After popping, currentNS holds the list of the level being closed, not its parent.
            int nb=nsCounts[--level];
            if(nb==0){
              currentNS=Collections.EMPTY_LIST;
            } else {
              currentNS=(ArrayList)elementStack.pop();
              allStack.pop();
            }
          }

          return 2;
        case 13:
          // Switch to the next stream and keep reading
          xqsr=getStream();
          // The new stream's first event is read in this same call, so 13 never reaches the
          // caller.
          continue;
        default:
          return evt;
      }
    }
  }

  private class NamespaceData {
    private String prefix;
    private String uri;
    private NamespaceData(String prefix_,String uri_){
      prefix=prefix_;
      uri=uri_;
    }
  }
}
