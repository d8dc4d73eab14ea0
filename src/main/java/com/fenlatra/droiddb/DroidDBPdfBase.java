/*
 * Base type for PDF objects that can be reset and rendered as PDF text.
 */
package com.fenlatra.droiddb;

public abstract class DroidDBPdfBase {

	public abstract void clear();
	public abstract String toPDFString();
}
