package com.galtero.downloader;

import java.util.ArrayList;

/**
 * Parses the country list of a subscription form "select" field (its values_xml URL).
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

	public CountryXMLHandler() {
		throw new UnsupportedOperationException("gap");
	}

	/** @return the parsed countries */
	public ArrayList<Country> getResult() {
		throw new UnsupportedOperationException("gap");
	}
}
