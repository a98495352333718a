/*
 * Lets the user change the password. The save button checks that the old password is entered, then
 * that the new one is entered twice identically. Only then does it post all three values to the
 * change-password endpoint. The check methods copy the text fields into oldPwd, newPwd and
 * surePwd, which savePwd reads, so they must run before it. A server errno of zero closes the
 * screen; any other errno shows the server's message, and failed requests are only logged.
 */
package com.bravelin.pp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravelin.pp.PpApplication;
import com.bravelin.pp.R;
import com.bravelin.pp.common.DabaLog;
import com.bravelin.pp.parser.BaseParser;
import com.bravelin.pp.util.ToastUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.server.pp.api.DabaHttpClient;
import com.server.pp.api.UrlConstants;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;

public class EditPwdActivity extends BaseActivity implements View.OnClickListener {

	private TextView mTitle;
	private ImageView mBack;
	private EditText mOldPwd;
	private EditText mNewPwd;
	private EditText mSurePwd;
	private TextView mForget;
	private TextView mSave;

	/**
	 * Filled by the check methods on each save click and read by savePwd; they keep the last
	 * checked values between clicks.
	 */
	private String oldPwd = "";
	private String newPwd = "";
	private String surePwd = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_pwd);
		findViewById();
		initEvent();
		initView();
	}

	private void initEvent() {
		mBack.setOnClickListener(this);
		mSave.setOnClickListener(this);
		mForget.setOnClickListener(this);
	}

	private void initView() {
		mBack.setVisibility(View.VISIBLE);
		mSave.setVisibility(View.VISIBLE);
		mTitle.setText(getResources().getString(R.string.text_change_password));
		mSave.setText(getResources().getString(R.string.save));
	}

	private void findViewById() {
		mTitle = (TextView) findViewById(R.id.text_title);
		mBack = (ImageView) findViewById(R.id.button_bar_left);
		// The title bar's right text view acts as this screen's save button.
		mSave = (TextView) findViewById(R.id.button_bar_right_text);
		mForget = (TextView) findViewById(R.id.pwd_forget);
		mOldPwd = (EditText) findViewById(R.id.pwd_old);
		mNewPwd = (EditText) findViewById(R.id.pwd_new);
		mSurePwd = (EditText) findViewById(R.id.pwd_sure);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pwd_forget:
			intent2forget();
			break;
		case R.id.button_bar_left:
			onBackPressed();
			break;
		case R.id.button_bar_right_text:
			// The checks are nested, so when the old password is missing its toast alone is shown,
			// and the new-password fields are not read.
			if (checkOldPwd()) {
				if (checkNewPwd()) {
					savePwd();
				}
			}
			break;
		}
	}

	private void intent2forget() {
		Intent forget = new Intent();
		forget.setClass(mContext, ForgetPwdActivity.class);
		// Passes the stored user id to the reset screen under the extra "phone".
		forget.putExtra("phone", PpApplication.getUserId(mContext));
		startActivity(forget);
	}

	private void savePwd() {
		RequestParams params = new RequestParams();
		// The server receives both copies of the new password along with the old one.
		params.add("passwordold", oldPwd);//旧密码
		params.add("password", newPwd);//新密码
		params.add("password2", surePwd);//repwd
		DabaLog.d("daba_account", "oldPwd+***,newPwd+***");

		DabaHttpClient.changePwd(mContext, UrlConstants.DabaAccount.DABA_CHANGE_PWD, params,
				new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// Only the raw body is logged; the user sees no message when the request fails.
				if (responseBody != null) {
					try {
						String data = new String(responseBody, "GB2312");
						DabaLog.d("daba_account", "onFailure+data+" + data);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					String data = new String(responseBody, "GB2312");
					DabaLog.d("daba_account", "onSuccess+data+" + data);
					BaseParser parser = new BaseParser();
					parser.parse(data);
					// A nonzero errno keeps the screen open with the server's message so the user
					// can retry; zero finishes the activity.
					if (0 != parser.getErrno()) {
						ToastUtil.showMessage(mContext, parser.getErrorMsg());
					} else {
						ToastUtil.showMessage(mContext, "密码修改成功");
						EditPwdActivity.this.finish();
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			}
		});
	}

	private boolean checkOldPwd() {
		if (mOldPwd.getText().toString() != null) {
			oldPwd = mOldPwd.getText().toString();
		}
		if ("".equals(oldPwd)) {
			ToastUtil.showMessage(mContext, "请输入您的旧密码");
			return false;
		}
		return true;
	}

	/**
	 * If either field is empty, one shared toast is shown. Otherwise the two must match exactly,
	 * case and spaces included, so "abc " and "abc" are rejected.
	 */
	private boolean checkNewPwd() {
		if (mNewPwd.getText().toString() != null && mSurePwd.getText().toString() != null) {
			newPwd = mNewPwd.getText().toString();
			surePwd = mSurePwd.getText().toString();
		}
		if ("".equals(newPwd) || "".equals(surePwd)) {
			ToastUtil.showMessage(mContext, "请输入您的新密码");
			return false;
		}
		if (!newPwd.equals(surePwd)) {
			ToastUtil.showMessage(mContext, "2次新密码输入不一致");
			return false;
		}
		return true;
	}
}
