/*
 * Resets a forgotten password using the phone number and an SMS code. The obtain link and the
 * right title-bar text check the phone and request a code. The confirm button checks the phone,
 * code and new password in that order, then posts them to the reset endpoint. Each check copies
 * its field into phone, code or pwd, which the request methods read, so checks must run first.
 * Replies are decoded as GB2312 and parsed for errno; zero means success, and a successful reset
 * returns to the previous screen.
 */
package com.bravelin.pp.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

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

public class ForgetPwdActivity extends BaseActivity implements View.OnClickListener {

	private TextView mTitle;
	private ImageView mBack;
	private EditText mName;
	private EditText mCode;
	private EditText mPwd;
	private TextView mObtain;
	private TextView mSure;
	private TextView mSave;

	/**
	 * Set by the check methods and read by save and obtainCode.
	 */
	private String phone = "";
	private String code = "";
	private String pwd = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_pwd);
		findViewById();
		initEvent();
		initView();
	}

	private void initEvent() {
		mBack.setOnClickListener(this);
		mSave.setOnClickListener(this);
		mObtain.setOnClickListener(this);
		mSure.setOnClickListener(this);
	}

	private void initView() {
		mBack.setVisibility(View.VISIBLE);
		mSave.setVisibility(View.INVISIBLE);
		mTitle.setText(getResources().getString(R.string.text_pwd_forget));
		mSave.setText(getResources().getString(R.string.save));
	}

	private void findViewById() {
		mTitle = (TextView) findViewById(R.id.text_title);
		mBack = (ImageView) findViewById(R.id.button_bar_left);
		mSave = (TextView) findViewById(R.id.button_bar_right_text);
		mObtain = (TextView) findViewById(R.id.obtain);
		mCode = (EditText) findViewById(R.id.verify_code);
		mPwd = (EditText) findViewById(R.id.login_pwd);
		mSure = (TextView) findViewById(R.id.forget_sure);
		mName = (EditText) findViewById(R.id.user_name);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_bar_left:
			onBackPressed();
			break;
		case R.id.button_bar_right_text:
			if (checkPhone()) {
				obtainCode();
			}
			break;
		case R.id.obtain:
			if (checkPhone()) {
				obtainCode();
			}
			break;
		// Nested checks stop at the first failure and show only its toast. A valid phone with an
		// empty code, for example, reports the missing code and never reads the password field.
		case R.id.forget_sure:
			if (checkPhone()) {
				if (checkCode()) {
					if (checkPwd()) {
						save();
					}
				}
			}
			break;
		}
	}

	private void save() {
		RequestParams params = new RequestParams();
		params.add("cellphone", phone);
		params.add("password", pwd);
		params.add("vCode", code);
		// The phone number is logged as entered, while the password and code are masked.
		DabaLog.d("daba_account", "cellphone+" + phone + "," + "password+***" + "," + "vCode+***");

		DabaHttpClient.resetPwd(mContext, UrlConstants.DabaAccount.DABA_RESET_PWD, params,
				new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// Failed requests only log the body; the user sees no message.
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
					// A nonzero errno shows the server's message and keeps the screen; zero leaves
					// through onBackPressed.
					if (0 != parser.getErrno()) {
						ToastUtil.showMessage(mContext, parser.getErrorMsg());
					} else {
						ToastUtil.showMessage(mContext, "密码设置成功");
						ForgetPwdActivity.this.onBackPressed();
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			}
		});
	}

	private boolean checkCode() {
		if (mCode.getText().toString() != null) {
			code = mCode.getText().toString();
		}
		if ("".equals(code)) {
			ToastUtil.showMessage(mContext, "请输入短信验证码");
			return false;
		}
		return true;
	}

	private boolean checkPwd() {
		if (mPwd.getText().toString() != null) {
			pwd = mPwd.getText().toString();
		}
		if ("".equals(pwd)) {
			ToastUtil.showMessage(mContext, "请设置登陆密码");
			return false;
		}
		return true;
	}

	/**
	 * Re-reads the field on every call, so obtainCode and save always send the number just
	 * checked. Only the length is tested: exactly 11 characters, digits or not, so "12345" is
	 * rejected.
	 */
	private boolean checkPhone() {
		phone = mName.getText().toString();
		if ("".equals(phone) || (phone.length() != 11)) {
			ToastUtil.showMessage(mContext, "输入电话号码不正确");
			return false;
		}
		return true;
	}

	/**
	 * Requests an SMS code for the phone number checked last, sending "type" as the fixed string
	 * "2"; success shows only a confirmation toast.
	 */
	private void obtainCode() {
		RequestParams params = new RequestParams();
		params.add("cellphone", phone);
		params.add("type", "2");
		DabaLog.d("daba_account", "cellphone+" + phone + "," + "type+2");

		DabaHttpClient.obtainCode(mContext, UrlConstants.DabaAccount.DABA_OBTAIN_CODE, params,
				new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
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
					BaseParser parser = new BaseParser();
					parser.parse(data);
					if (0 != parser.getErrno()) {
						ToastUtil.showMessage(mContext, parser.getErrorMsg());
					} else {
						ToastUtil.showMessage(mContext, getResources().getString(R.string.text_code_yet_send));
					}
					DabaLog.d("daba_account", "onSuccess+data+" + data);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
