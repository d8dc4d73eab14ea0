package com.fenlatra.droiddb;

/**
 * Content rendered between a begin and an end keyword, e.g. "<<" and ">>" for a dictionary,
 * "stream" and "endstream" for stream data, or "1 0 obj" and "endobj" for an indirect object.
 */
public class DroidDBPdfEnclosedContent extends DroidDBPdfList {

	private String mBeginKeyword = "";
	private String mEndKeyword = "";

	public DroidDBPdfEnclosedContent() {
		super();
	}

	/**
	 * The flags put a line feed before or after the keyword.
	 */
	public void setBeginKeyword(String keyword, boolean newLineBefore, boolean newLineAfter) {
		mBeginKeyword = (newLineBefore ? "\n" : "") + keyword + (newLineAfter ? "\n" : "");
	}

	public void setEndKeyword(String keyword, boolean newLineBefore, boolean newLineAfter) {
		mEndKeyword = (newLineBefore ? "\n" : "") + keyword + (newLineAfter ? "\n" : "");
	}

	/**
	 * Content is rendered as given, so each entry carries its own separators.
	 */
	public void addContent(String content) {
		mList.add(content);
	}

	@Override
	public String toPDFString() {
		return mBeginKeyword + renderList() + mEndKeyword;
	}
}
