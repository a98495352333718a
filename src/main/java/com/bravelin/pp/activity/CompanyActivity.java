/*
 * Shows a fixed layout whose only control is a close button, and that button leads to the shared
 * back action.
 */
package com.bravelin.pp.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bravelin.pp.R;

/**
 * Company commute page opened from the events tab; the close button leaves it.
 */
public class CompanyActivity extends BaseActivity implements View.OnClickListener {
	private ImageView mClose;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company);
		mClose = (ImageView) findViewById(R.id.clolse);
		mClose.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clolse:
			// Goes through BaseActivity, so any open keyboard is hidden before the screen
			// finishes.
			onTopBackPressed();
			break;
		default:
			break;
		}
	}
}
