/*
 * Holds a PDF object number and generation, both zero after construction or clear. It renders them
 * as the pair "number generation", so number 12 and generation 0 give "12 0", with no keyword
 * appended.
 */
package com.fenlatra.droiddb;

public class DroidDBPdfIndirectIdentifier extends DroidDBPdfBase {
	
	private int mNumber;
	private int mGeneration;
	
	public DroidDBPdfIndirectIdentifier() {
		super();
		clear();
	}
	
	public void setNumber(int number) {
		mNumber = number;
	}
	
	public int getNumber() {
		return mNumber;
	}
	
	public void setGeneration(int generation) {
		mGeneration = generation;
	}
	
	public int getGeneration() {
		return mGeneration;
	}
	
	@Override
	public void clear() {
		mNumber = 0;
		mGeneration = 0;
	}

	@Override
	public String toPDFString() {
		return Integer.toString(mNumber) + " " + Integer.toString(mGeneration);
	}
}
