/*
 * Stands in for Android's Xml.parse overloads under Robolectric. The String and Reader forms wrap
 * their input in an InputSource, and the InputStream form also sets the given encoding on it. All
 * three end in the private parse, which builds a new namespace-aware SAX reader on each call and
 * sends its events to the caller's handler. IOException and parser configuration errors are
 * rethrown wrapped in SAXException.
 */
package com.galtero;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Test host: Robolectric lacks the native Expat parser behind {@link Xml#parse}, so these calls go to the
 * JDK's namespace-aware SAX parser, which reports elements the same way. Registered in robolectric.properties.
 */
@Implements(Xml.class)
public class ShadowXml {

    @Implementation
    protected static void parse(String xml, ContentHandler contentHandler) throws SAXException {
        parse(new InputSource(new StringReader(xml)), contentHandler);
    }

    @Implementation
    protected static void parse(Reader in, ContentHandler contentHandler) throws IOException, SAXException {
        parse(new InputSource(in), contentHandler);
    }

    @Implementation
    protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler)
            throws IOException, SAXException {
        InputSource source = new InputSource(in);
        // The encoding is set on the source before parsing, because the stream reaches the SAX
        // reader as raw bytes.
        source.setEncoding(encoding.toString());
        parse(source, contentHandler);
    }

    private static void parse(InputSource source, ContentHandler contentHandler) throws SAXException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // With namespace awareness, the reader passes namespace URIs and local names to the
            // handler's element callbacks.
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(contentHandler);
            reader.parse(source);
        } catch (IOException e) {
            // Wrapping keeps the private method's throws clause to SAXException alone.
            throw new SAXException(e);
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
    }
}
