/*
 * Confirms a finished purchase with a title, a back button and a link to the ticket. The views are
 * bound and wired directly in onCreate.
 */
package com.bravelin.pp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravelin.pp.R;

/**
 * 购票成功
 */
public class BuyTicketSuccessActivity extends BaseActivity implements View.OnClickListener {

	private ImageView mBack;
	private TextView mTitle;
	private TextView mCheckTicket;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy_ticket_success);
		mBack = (ImageView) findViewById(R.id.button_bar_left);
		mTitle = (TextView) findViewById(R.id.text_title);
		mCheckTicket = (TextView) findViewById(R.id.check_ticket);
		mBack.setVisibility(View.VISIBLE);
		mTitle.setText("购票成功");
		mBack.setOnClickListener(this);
		mCheckTicket.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_bar_left:
			// Going back returns past the purchase form, because BuyTicketActivity finished itself
			// before opening this screen.
			onBackPressed();
			break;
		case R.id.check_ticket:
			Intent intent = new Intent();
			intent.setClass(mContext, TicketDetailActivity.class);
			// This screen finishes once the ticket detail opens, so going back from the ticket
			// skips the confirmation.
			startActivity(intent);
			finish();
			break;
		}
	}
}
