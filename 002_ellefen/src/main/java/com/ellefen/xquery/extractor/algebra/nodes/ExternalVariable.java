package com.ellefen.xquery.extractor.algebra.nodes;

/**
 * Cette classe est utilisée pour stocker les informations sur une seule
 * variable externe d'une requête.
 */
public class ExternalVariable {

  protected final String _varName;
  protected final int _keyPart;
  protected int _xType;
  protected final int _xQuantifier;
  protected final int _varType;
  protected final int  _treeId;

  /**
   * la variable externe est un marqueur utilisé pour le binding
   * de données et il correspond à une valeur atomique.
   * 
   * Cette variété de variable externe existe pour la requête SQL
   * qui a emerge d'une requéte XQuery.
   */
  public static final int EXTERNAL_BINDMARKER_ATOMIC = 1;

  
  /**
    * la variable externe est un marqueur utilisé pour le binding
    * de données et il correspond à une "row" d'éléments XQuery.
    * 
    * Cette variété de variable externe existe pour la requête SQL
    * qui a emerge d'une requéte XQuery.
    */
  public static final int EXTERNAL_BINDMARKER_ROWELEMENT = 2;
  public static final int INTERNAL_BINDMARKER_NL = 3;
  public static final int INTERNAL_BINDMARKER_UTEMPTABLE = 4;

  /**
   * la variable externe est une variable temporaire utilisée pour 
   * contenir les données de la variable de batch iteration.
   * Cette variété de variable externe existe pour la requête SQL
   * qui a emerge d'une requéte XQuery.
   */
  public static final int INTERNAL_BATCH_ITERATION = 5;

  //indicates that this variable is used as left value for update
  private boolean _isXMLCOLUpdateValue = false;
  
  //indicates that a null value has to be inserted for this variable
  private boolean _needsNullValueInserted = false;

    /**
     * treeId defaults to 0, the only value allowed for marker types other than
     * EXTERNAL_BINDMARKER_ROWELEMENT.
     */
    public ExternalVariable(String varName, int part, int xType, int xQuantifier, int bindMarkerType) {
      this(varName, part, xType, xQuantifier, bindMarkerType, 0);
  }

  /**
   * Constructeur.
   * 
   * @param varName le nom de la variable avec préfixe $.
   * @param part the attribute part
   */
  public ExternalVariable(String varName, int part, int xType,
                          int xQuantifier, int bindMarkerType, int treeId) {
    assert (varName != null);
    // Only the codes 1 to 5 defined above pass. This is checked by assertion only, so with
    // assertions off any int is stored.
    assert (this.isValidVarType(bindMarkerType));

    this._varName = varName;
    this._varType = bindMarkerType;
    this._xType = xType;
    this._xQuantifier = xQuantifier;
    this._keyPart = part;
    // A nonzero treeId is allowed only for EXTERNAL_BINDMARKER_ROWELEMENT variables.
    assert(treeId==0 || bindMarkerType == EXTERNAL_BINDMARKER_ROWELEMENT);
    _treeId = treeId;
  }

  /**
   * Retourne le nom de la variable avec préfixe $.
   * 
   * @return String
   */
  public String getVarName() {
    return _varName;
  }

  public boolean isSequence(){
    // Only quantifier codes 2 and 3 count as sequences; any other value, including 0, does not.
    return (_xQuantifier==2 
         || _xQuantifier==3);
  }
  
  public int getVarType() {
    return _varType;
  }

  public int getXType() {
    return _xType;
  }

  public int getTreeId() {
    return _treeId;
  }

  public int getPart(){
    return _keyPart;
  }
  public int getXQuantifier() {
    return _xQuantifier;
  }

  public void setIsXMLCOLUpdateValue(boolean isXMLCOLUpdateValue) {
    _isXMLCOLUpdateValue = isXMLCOLUpdateValue;
  }

  public boolean getIsXMLCOLUpdateValue() {
    return _isXMLCOLUpdateValue;
  }

  public boolean needsNullValueInserted(){
    return _needsNullValueInserted;
  }

  public void setNullValueInserted(boolean value){
    _needsNullValueInserted = value;
  }

  /**
   * Returns true for EXTERNAL_BINDMARKER_ATOMIC through INTERNAL_BATCH_ITERATION (1 to 5); 0, 6 or
   * negative values give false.
   */
  public boolean isValidVarType(int varType) {
    boolean valid = true;

    switch (varType) {
    case EXTERNAL_BINDMARKER_ATOMIC:
    case EXTERNAL_BINDMARKER_ROWELEMENT:
    case INTERNAL_BINDMARKER_NL:
    case INTERNAL_BINDMARKER_UTEMPTABLE:
    case INTERNAL_BATCH_ITERATION:
      break;
    default:
      valid = false;
    }

    return valid;
  }
}
