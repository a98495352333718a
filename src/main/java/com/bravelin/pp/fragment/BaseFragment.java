/*
 * Keeps the hosting activity as a context from onAttach onward, so subclasses must not use
 * mContext before the fragment is attached.
 */
package com.bravelin.pp.fragment;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * Base of the tab fragments: mContext is the hosting activity.
 */
public class BaseFragment extends Fragment {
	protected Context mContext;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
	}
}
