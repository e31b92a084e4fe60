package com.galtero.downloader;

import java.util.ArrayList;

/**
 * Parses the state/province list of a subscription form "select" field (its values_xml URL).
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

	public StateXMLHanlder() {
		throw new UnsupportedOperationException("gap");
	}

	/** @return the parsed states */
	public ArrayList<State> getElements() {
		throw new UnsupportedOperationException("gap");
	}
}
