/*
 * Describes one column of a relational source as an attribute of the XML view: its column name,
 * XML name, JDBC type, SQL/XML type, and key and pseudo flags. The constructor sets only the two
 * names, and package-private setters fill in the rest, so code outside this package can read an
 * Attribute but cannot change it.
 */
package com.ellefen.xquery.extractor.metadata;

/**
 * The class encapsulating the definition of an attribute
 * in an xml schema.
 */
public class Attribute
{

    public JdbcType getType ()
    {
        return _type;
    }

    public boolean isKey ()
    {
        return _key;
    }

    public boolean isPseudo ()
    {
        return _pseudo;
    }

    public String getName()
    {
        return _xmlName;
    }
    
    public String getColumnName()
    {
        return _columnName;
    }
    
    /**
     * Returns the same field as getName; the column name is kept apart and read through
     * getColumnName.
     */
    public String getXmlName()
    {
        return _xmlName; //same for now
    }

    /**
     * setSQLXMLType must be called first; until then the field is null and this call throws
     * NullPointerException.
     */
    public String getXmlTypeName()
    {
        return _sqlXmlType.getName();
    }
    
    public Attribute( String columnName, String xmlName )
    {
        _columnName = columnName;
        _xmlName = xmlName;
    }
    
    void setXmlName( String name )
    {
        _xmlName = name;
    }

    void setPseudo( boolean flag )
    {
        _pseudo = flag;
    }
    
    /**
     * With assertions enabled, a type whose code is Integer.MIN_VALUE is rejected.
     */
    void setType (JdbcType type )
    {
        assert((type.getCode() != Integer.MIN_VALUE));
        _type = type;
    }

    void setKey( boolean flag )
    {
        _key = flag;
    }

    void setKey()
    {
        setKey( true );
    }

    void setSQLXMLType( SQLXMLMapping.SQLXMLAttributeType type )
    {
        _sqlXmlType = type;
    }

    SQLXMLMapping.SQLXMLAttributeType getSQLXMLType()
    {
        return( _sqlXmlType );
    }

    /**
     * Format is column (xml) : type, for example EMP_ID (empId) followed by the type's own text.
     * setType must have run first, because _type is dereferenced here.
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append( _columnName );
        buf.append( " (" );
        buf.append( _xmlName );
        buf.append( ") : " );
        buf.append( _type.toString() );
        return( buf.toString() );
    }

    //members
    private JdbcType                _type;
    private String                  _columnName;
    private String                  _xmlName;
    /**
     * The key flag starts false; FunctionMetaData.appendAttribute reads it and addKey sets it.
     */
    private boolean                 _key = false;
    private boolean                 _pseudo = false;
    private SQLXMLMapping.SQLXMLAttributeType  _sqlXmlType;
}
