package com.belnolia.mitone;

import java.util.ArrayList;

/**
 * Splits a text into lines of at most n characters.
 */
public class SplitStr {
	private final ArrayList<String> result = new ArrayList<String>();

	public SplitStr(String text, int n) {
		for (int i = 0; i < text.length(); i += n) {
			result.add(text.substring(i, Math.min(text.length(), i + n)));
		}
	}

	public ArrayList<String> getResult() {
		return result;
	}
}
