package com.galtero;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Test host: on Android, SAXParserFactory.newInstance() (harmony's Expat reader) processes namespaces
 * unless told otherwise, so handlers that compare localName (OnlineSearch, OfflineSearchKeywordsLoader)
 * see the element names; the JDK's factory does not. This factory is the JDK's with Android's default.
 * Selected for the tests with the system property javax.xml.parsers.SAXParserFactory (pom.xml, surefire).
 */
public class AndroidSAXParserFactory extends SAXParserFactory {

    /**
     * newDefaultInstance ignores the system property that selects this class, so building the JDK
     * factory cannot come back here.
     */
    private final SAXParserFactory mJdkFactory = SAXParserFactory.newDefaultInstance();

    public AndroidSAXParserFactory() {
        // Namespace processing is on by default, as with Android's factory.
        setNamespaceAware(true);
    }

    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        // Copied on every call, so settings made on this factory after construction still apply.
        mJdkFactory.setNamespaceAware(isNamespaceAware());
        mJdkFactory.setValidating(isValidating());
        return mJdkFactory.newSAXParser();
    }

    @Override
    public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        // Features live only on the JDK factory, which builds the parsers.
        mJdkFactory.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        return mJdkFactory.getFeature(name);
    }
}
