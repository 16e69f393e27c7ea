/*
 * Gives reflective access to the converter classes, which are loaded by name at run time. init
 * runs once: it creates a shared factory and stores Method and Constructor handles in static
 * fields, and each public method calls init first and then invokes through those handles. init is
 * synchronized and returns early once the flag is set. Every failure is rethrown as an
 * XQueryException. When the invoked method itself throws, the wrapper is unwrapped so that the
 * converter's own exception becomes the cause.
 */
package com.ellefen.xquery.util;

import com.ellefen.xquery.XQXMLMessage;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

/**
 * This class is responsible for accessing the internal XMLConverter classes through
 * reflection. The classes and methods are looked up once, on first use.
 */
public class XMLConverters
{
	/**
	 * Set to true only at the end of a successful init. A failed init leaves it false, so the next
	 * call repeats every lookup and overwrites any fields that were already assigned.
	 */
	private static boolean init = false;
	/**
	 * The single factory instance that every call shares; the newResolver, newConvertFromXML and
	 * newConvertToXML handles are always invoked on it.
	 */
	private static Object converterFactory;
	private static Constructor XMLStreamReaderSourceConstructor;
	private static Method converterFactoryNewResolver;
	private static Method converterFactoryNewConvertFromXML;
	private static Method converterFactoryNewConvertToXML;
	private static Method converterResolverGetXMLStreamReader;
	private static Method converterResolverGetSAXSource;
	private static Method convertFromXMLConvert;
	private static Method convertToXMLGetSAXSource;
	private static Method convertToXMLAnalyze;
	private static Method convertToXMLConvert;
	private static Class inputStreamResultClass;
	private static Method inputStreamResultGetInputStream;

	private XMLConverters()
	{
	}

	/**
	 * Loads the converter classes and resolves the methods used by this class.
	 */
	private static synchronized void init() throws XQueryException
	{
		if (init)
		{
			return;
		}
		try
		{
			// newInstance needs a public no-argument constructor on the factory class.
			Class factoryClass = ClassLoader.loadInternalClass("com.ellefen.xmlconverter.ConverterFactory");
			converterFactory = factoryClass.newInstance();
			// A null parameter-type array selects the no-argument newResolver.
			converterFactoryNewResolver = factoryClass.getMethod("newResolver", null);
			// This resolver is created only to learn its runtime class, on which
			// getXMLStreamReader and getSAXSource are then looked up; the instance itself is not
			// kept.
			Object resolver = converterFactoryNewResolver.invoke(converterFactory, null);
			converterResolverGetXMLStreamReader = resolver.getClass()
				.getMethod("getXMLStreamReader", String.class, String.class);
			converterResolverGetSAXSource = resolver.getClass()
				.getMethod("getSAXSource", String.class, String.class);
			converterFactoryNewConvertFromXML = factoryClass.getMethod("newConvertFromXML", String.class);
			// These methods are looked up on the named classes, not on objects the factory
			// returns. Objects from newConvertFromXML and newConvertToXML must therefore be
			// instances of these classes, or invoke fails with IllegalArgumentException.
			convertFromXMLConvert = ClassLoader.loadInternalClass("com.ellefen.xmlconverter.ConvertFromXML")
				.getMethod("convert", Source.class, Result.class);
			converterFactoryNewConvertToXML = factoryClass.getMethod("newConvertToXML", String.class);
			Class convertToXMLClass = ClassLoader.loadInternalClass("com.ellefen.xmlconverter.ConvertToXML");
			convertToXMLGetSAXSource = convertToXMLClass.getMethod("getSAXSource", Source.class);
			convertToXMLAnalyze = convertToXMLClass.getMethod("analyze", Source.class, Result.class);
			convertToXMLConvert = convertToXMLClass.getMethod("convert", Source.class, Result.class, Source.class);
			XMLStreamReaderSourceConstructor = ClassLoader.loadInternalClass("com.ellefen.xmlconverter.XMLStreamReaderSource")
				.getConstructor(XMLStreamReader.class);
			inputStreamResultClass = ClassLoader.loadInternalClass("com.ellefen.xmlconverter.InputStreamResult");
			inputStreamResultGetInputStream = inputStreamResultClass.getMethod("getInputStream", null);
		}
		catch (Exception e)
		{
			// A failed lookup or instantiation is reported under this id, with the original
			// exception as cause; the call failures below use a different id.
			throw new XQueryException("U0007", XQXMLMessage.Messages, e);
		}
		init = true;
	}

	public static Object getConverterResolver() throws XQueryException
	{
		init();
		try
		{
			// newResolver is invoked on the shared factory on every call. The result is the object
			// that invokeGetXMLStreamReader and the resolver overload of invokeGetSAXSource take
			// as their first argument.
			return converterFactoryNewResolver.invoke(converterFactory, null);
		}
		catch (InvocationTargetException e)
		{
			// An exception thrown inside the invoked method arrives wrapped in
			// InvocationTargetException. It is unwrapped so that its message and the exception
			// itself become the message argument and the cause.
			Throwable target = e.getTargetException();
			throw new XQueryException("U0008", XQXMLMessage.Messages, target.getMessage(), target);
		}
		catch (Exception e)
		{
			// Other failures are wrapped directly under the same id, for example an access error,
			// a target of the wrong type, or a ClassCastException from casting the result.
			throw new XQueryException("U0008", XQXMLMessage.Messages, e.getMessage(), e);
		}
	}

	public static XMLStreamReader invokeGetXMLStreamReader(
		Object xmlConverterResolver, String schemaLocation, String url ) throws XQueryException
	{
		init();
		try
		{
			return (XMLStreamReader) converterResolverGetXMLStreamReader.invoke(xmlConverterResolver, schemaLocation, url);
		}
		catch (InvocationTargetException e)
		{
			Throwable target = e.getTargetException();
			throw new XQueryException("U0008", XQXMLMessage.Messages, target.getMessage(), target);
		}
		catch (Exception e)
		{
			throw new XQueryException("U0008", XQXMLMessage.Messages, e.getMessage(), e);
		}
	}

	public static SAXSource invokeGetSAXSource(
		Object xmlConverterResolver, String schemaLocation, String url ) throws XQueryException
	{
		init();
		try
		{
			return (SAXSource) converterResolverGetSAXSource.invoke(xmlConverterResolver, schemaLocation, url);
		}
		catch (InvocationTargetException e)
		{
			Throwable target = e.getTargetException();
			throw new XQueryException("U0008", XQXMLMessage.Messages, target.getMessage(), target);
		}
		catch (Exception e)
		{
			throw new XQueryException("U0008", XQXMLMessage.Messages, e.getMessage(), e);
		}
	}

	public static SAXSource invokeGetSAXSource(
		String converter, Source source ) throws XQueryException
	{
		init();
		try
		{
			// A new ConvertToXML object is requested from the factory for the named converter on
			// each call; none is kept between calls.
			Object convertToXML = converterFactoryNewConvertToXML.invoke(converterFactory, converter);
			return (SAXSource) convertToXMLGetSAXSource.invoke(convertToXML, source);
		}
		catch (InvocationTargetException e)
		{
			Throwable target = e.getTargetException();
			throw new XQueryException("U0008", XQXMLMessage.Messages, target.getMessage(), target);
		}
		catch (Exception e)
		{
			throw new XQueryException("U0008", XQXMLMessage.Messages, e.getMessage(), e);
		}
	}

	public static void invokeConvert( String converter, XMLStreamReader reader,
		Result result ) throws XQueryException
	{
		init();
		try
		{
			Object convertFromXML = converterFactoryNewConvertFromXML.invoke(converterFactory, converter);
			// The StAX reader is wrapped in an XMLStreamReaderSource so that it can be passed to
			// convert as a javax.xml.transform Source.
			Source source = (Source) XMLStreamReaderSourceConstructor.newInstance(reader);
			convertFromXMLConvert.invoke(convertFromXML, source, result);
		}
		catch (InvocationTargetException e)
		{
			Throwable target = e.getTargetException();
			throw new XQueryException("U0008", XQXMLMessage.Messages, target.getMessage(), target);
		}
		catch (Exception e)
		{
			throw new XQueryException("U0008", XQXMLMessage.Messages, e.getMessage(), e);
		}
	}

	public static void invokeConvertToXMLAnalyze( String converter, Source source,
		Result result ) throws XQueryException
	{
		init();
		try
		{
			Object convertToXML = converterFactoryNewConvertToXML.invoke(converterFactory, converter);
			convertToXMLAnalyze.invoke(convertToXML, source, result);
		}
		catch (InvocationTargetException e)
		{
			Throwable target = e.getTargetException();
			throw new XQueryException("U0008", XQXMLMessage.Messages, target.getMessage(), target);
		}
		catch (Exception e)
		{
			throw new XQueryException("U0008", XQXMLMessage.Messages, e.getMessage(), e);
		}
	}

	public static void invokeConvertToXMLConvert( String converter, Source source,
		Result result, Source analyzedSource ) throws XQueryException
	{
		init();
		try
		{
			Object convertToXML = converterFactoryNewConvertToXML.invoke(converterFactory, converter);
			// Same converter name, source and result as invokeConvertToXMLAnalyze, plus
			// analyzedSource, which is passed through unchanged as the third argument.
			convertToXMLConvert.invoke(convertToXML, source, result, analyzedSource);
		}
		catch (InvocationTargetException e)
		{
			Throwable target = e.getTargetException();
			throw new XQueryException("U0008", XQXMLMessage.Messages, target.getMessage(), target);
		}
		catch (Exception e)
		{
			throw new XQueryException("U0008", XQXMLMessage.Messages, e.getMessage(), e);
		}
	}

	public static Result newInputStreamResult() throws XQueryException
	{
		init();
		try
		{
			// Uses the no-argument constructor of InputStreamResult; invokeGetInputStream calls
			// getInputStream on such an object.
			return (Result) inputStreamResultClass.newInstance();
		}
		catch (Exception e)
		{
			throw new XQueryException("U0008", XQXMLMessage.Messages, e.getMessage(), e);
		}
	}

	public static InputStream invokeGetInputStream( Result target ) throws XQueryException
	{
		init();
		try
		{
			// getInputStream was looked up on InputStreamResult, so target must be an instance of
			// that class, such as one from newInputStreamResult. Any other Result makes invoke
			// throw IllegalArgumentException, which is reported under the call-failure id.
			return (InputStream) inputStreamResultGetInputStream.invoke(target, null);
		}
		catch (InvocationTargetException e)
		{
			Throwable targetException = e.getTargetException();
			throw new XQueryException("U0008", XQXMLMessage.Messages, targetException.getMessage(), targetException);
		}
		catch (Exception e)
		{
			throw new XQueryException("U0008", XQXMLMessage.Messages, e.getMessage(), e);
		}
	}
}
