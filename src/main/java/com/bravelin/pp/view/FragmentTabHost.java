/*
 * Adds nothing to TabHost but its two constructors; the AttributeSet one lets the layout inflater
 * create it from XML.
 */
package com.bravelin.pp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

/**
 * The tab host of MainActivity, set up with setup(); the activity swaps the tab fragments in
 * realtabcontent itself.
 */
public class FragmentTabHost extends TabHost {
	public FragmentTabHost(Context context) {
		super(context);
	}

	public FragmentTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
