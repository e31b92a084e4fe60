package com.galtero.downloader;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses the state/province list of a subscription form "select" field (its values_xml URL):
 * <pre>
 * &lt;states&gt;
 *   &lt;state printable_name="California"/&gt;
 * &lt;/states&gt;
 * </pre>
 * Each state needs a printable_name, or the parse fails.
 * (The class name keeps the spelling its callers use.)
 */
public class StateXMLHanlder extends AbstractInterruptibleXMLHandler {

	/** One state of the list. */
	public static class State {
		private final String mPrintableName;

		public State(String printableName) {
			mPrintableName = printableName;
		}

		/** @return the name shown in the spinner and sent with the form */
		public String getPrintableName() {
			return mPrintableName;
		}
	}

	/**
	 * States in document order, which is also the spinner order after the description entry.
	 */
	private final ArrayList<State> mElements;

	public StateXMLHanlder() {
		mElements = new ArrayList<State>();
	}

	/** @return the parsed states */
	public ArrayList<State> getElements() {
		return mElements;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		if (localName.equals("state")) {
			String name = attributes.getValue("printable_name");
			// A blank name fails the whole list instead of adding an empty choice.
			if (name == null || name.trim().length() == 0) {
				throw new SAXException("state without a name");
			}
			// Stored trimmed: " Ohio " becomes "Ohio".
			mElements.add(new State(name.trim()));
		}
	}
}
