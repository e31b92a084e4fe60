package com.galtero.downloader;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses the country list of a subscription form "select" field (its values_xml URL):
 * <pre>
 * &lt;countries&gt;
 *   &lt;country printable_name="United States"/&gt;
 * &lt;/countries&gt;
 * </pre>
 * Each country needs a printable_name, or the parse fails.
 */
public class CountryXMLHandler extends AbstractInterruptibleXMLHandler {

	/** One country of the list. */
	public static class Country {
		private final String mPrintableName;

		public Country(String printableName) {
			mPrintableName = printableName;
		}

		/** @return the name shown in the spinner and sent with the form */
		public String getPrintableName() {
			return mPrintableName;
		}
	}

	private final ArrayList<Country> mResult;

	public CountryXMLHandler() {
		mResult = new ArrayList<Country>();
	}

	/** @return the parsed countries */
	public ArrayList<Country> getResult() {
		// The same list the handler fills, in the order of the answer.
		return mResult;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		if (localName.equals("country")) {
			String name = attributes.getValue("printable_name");
			// A blank name fails the whole list instead of skipping one entry. Names are stored
			// trimmed.
			if (name == null || name.trim().length() == 0) {
				throw new SAXException("country without a name");
			}
			mResult.add(new Country(name.trim()));
		}
	}
}
