/*
 * Shows a back button, a fixed title and the app's version name. onCreate binds the views, then
 * wires the click listener, then fills the text, in that order because each step uses fields set
 * by the one before.
 */
package com.bravelin.pp.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravelin.pp.PpApplication;
import com.bravelin.pp.R;

/**
 * About page: the app's version and its introduction.
 */
public class AbortActivity extends BaseActivity implements View.OnClickListener {
	private TextView mTitle;
	private ImageView mBack;
	private TextView mVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_abort);
		findViewById();
		initEvent();
		initView();
	}

	private void findViewById() {
		mTitle = (TextView) findViewById(R.id.text_title);
		mBack = (ImageView) findViewById(R.id.button_bar_left);
		mVersion = (TextView) findViewById(R.id.version_name);
	}

	private void initEvent() {
		mBack.setOnClickListener(this);
	}

	private void initView() {
		mBack.setVisibility(View.VISIBLE);
		mTitle.setText(getResources().getString(R.string.text_abort));
		// A versionName of 1.2 reads "V1.2"; if the package is not found, the label is a bare "V".
		mVersion.setText("V" + PpApplication.getVersion());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_bar_left:
			onTopBackPressed();
			break;
		default:
			break;
		}
	}
}
