/*
 * Enclosed PDF content bracketed by the dictionary delimiters << and >>.
 */
package com.fenlatra.droiddb;

public class DroidDBPdfDictionary extends DroidDBPdfEnclosedContent {

	public DroidDBPdfDictionary() {
		super();
		setBeginKeyword("<<", false, true);
		setEndKeyword(">>", false, true);
	}
}
