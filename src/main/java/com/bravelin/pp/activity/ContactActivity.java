/*
 * Shows a back button and two phone number views, and opens the dialer with the number of
 * whichever view is tapped. The views are bound, then wired, then titled, in that order because
 * each step reads fields set before it.
 */
package com.bravelin.pp.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravelin.pp.R;

/**
 * Contact page: the service and business phone numbers; a tap opens the dialer with the number.
 */
public class ContactActivity extends BaseActivity implements View.OnClickListener {
	private TextView mTitle;
	private ImageView mBack;
	private TextView mServicePhone;
	private TextView mCorpPhone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact);
		findViewById();
		initEvent();
		initView();
	}

	private void findViewById() {
		mTitle = (TextView) findViewById(R.id.text_title);
		mBack = (ImageView) findViewById(R.id.button_bar_left);
		mServicePhone = (TextView) findViewById(R.id.contact_service_phone);
		mCorpPhone = (TextView) findViewById(R.id.contact_corp_phone);
	}

	private void initEvent() {
		mBack.setOnClickListener(this);
		mServicePhone.setOnClickListener(this);
		mCorpPhone.setOnClickListener(this);
	}

	private void initView() {
		mBack.setVisibility(View.VISIBLE);
		mTitle.setText(getResources().getString(R.string.text_contact));
	}

	/**
	 * The number is read from the view's text at tap time, so changing the number shown in the
	 * layout also changes what is dialed.
	 */
	private void dial(TextView phone) {
		// ACTION_DIAL only fills in the dialer and waits for the user to press call; it does not
		// place the call itself.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone.getText().toString()));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_bar_left:
			onTopBackPressed();
			break;
		case R.id.contact_service_phone:
			dial(mServicePhone);
			break;
		case R.id.contact_corp_phone:
			dial(mCorpPhone);
			break;
		default:
			break;
		}
	}
}
