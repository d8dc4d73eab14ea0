/*
 * Base for PDF lists that keep their items as strings. renderList joins them in order with no
 * separators, so spacing must already be in the items.
 */
package com.fenlatra.droiddb;

import java.util.ArrayList;

public abstract class DroidDBPdfList extends DroidDBPdfBase {

	protected ArrayList<String> mList = new ArrayList<String>();
	
	protected String renderList() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mList.size(); i++) {
			sb.append(mList.get(i).toString());
		}
		return sb.toString();
	}
	
	@Override
	public void clear() {
		mList.clear();
	}
}
