package com.drataro.MobileSDC;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Shows each string as a checkable row; a ListView in single-choice mode checks the row of its
 * checked item.
 */
public class CheckedListAdapter extends ArrayAdapter<String> {

	public CheckedListAdapter(List<String> items, Context context) {
		// The platform's single-choice row is a checkable text view, so the list's checked
		// position shows a mark.
		super(context, android.R.layout.simple_list_item_single_choice, items);
	}
}
