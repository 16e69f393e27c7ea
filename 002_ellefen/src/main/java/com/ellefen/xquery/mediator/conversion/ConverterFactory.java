package com.ellefen.xquery.mediator.conversion;

/**
 * Supplies the converters from query result items to the Java values of the XQJ getters.
 */
public interface ConverterFactory
{
    public Converter getIntegerConverter();

    public Converter getAtomicValueConverter();

    public Converter getLongConverter();

    public Converter getStringConverter();

    public Converter getXQueryStreamReaderConverter();

    public Converter getItemConverter();

    public Converter getObjectConverter();

    public Converter getDoubleConverter();

    public Converter getFloatConverter();

    public Converter getBooleanConverter();

    public Converter getByteConverter();

    public Converter getShortConverter();
}
