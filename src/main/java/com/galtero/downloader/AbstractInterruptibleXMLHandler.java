package com.galtero.downloader;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler whose parse can be aborted from another thread: once {@link #interrupt()}
 * has been called, the next element or text event throws a SAXException.
 * Subclasses call the super implementations of startElement/endElement/characters.
 */
public abstract class AbstractInterruptibleXMLHandler extends DefaultHandler {
	/**
	 * Set from another thread and read on the parser thread, so it is volatile.
	 */
	private volatile boolean mIsInterrupted = false;

	/** Asks the running parse to stop at the next SAX event. */
	public void interrupt() {
		mIsInterrupted = true;
	}

	private void checkInterrupted() throws SAXException {
		if (mIsInterrupted) {
			// The parse ends with a SAXException, just as with malformed XML. Events other than
			// these three do not check the flag.
			throw new SAXException("XML parsing interrupted");
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// The check comes before the super call, so no subclass work runs after interrupt().
		checkInterrupted();
		super.startElement(uri, localName, qName, attributes);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		checkInterrupted();
		super.endElement(uri, localName, qName);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		checkInterrupted();
		super.characters(ch, start, length);
	}
}
