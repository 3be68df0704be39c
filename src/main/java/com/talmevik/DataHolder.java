/*
 * Keeps one process-wide static episode list that any screen can replace or read; getData hands
 * out the stored list itself, not a copy.
 */
package com.talmevik;

import java.util.ArrayList;
import java.util.HashMap;

/** The episode list handed from one player screen to the next. */
public class DataHolder {
	
	private static ArrayList<HashMap<String, Object>> data = new ArrayList<>();
	
	public static ArrayList<HashMap<String, Object>> getData() {
		return data;
	}
	
	public static void setData(ArrayList<HashMap<String, Object>> _data) {
		// Stores the reference as given, so later changes by the caller show through getData; null
		// is stored too.
		data = _data;
	}
}
