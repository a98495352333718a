/*
 * Lets the user sign in with an 11-character phone number and a password. onCreate binds the
 * views, wires click handling and fills the title bar in that order, because initEvent and
 * initView use the fields that findViewById sets. A tap on the login button runs checkPhone and
 * then checkPwd, which copy the input into username and pwd. Only when both pass does login send
 * them; an error-free reply saves the token, user id and logged-in flag and closes the screen.
 * Other taps open the register or forgotten-password screen, or go back.
 */
package com.bravelin.pp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravelin.pp.MySharePref;
import com.bravelin.pp.R;
import com.bravelin.pp.common.DabaLog;
import com.bravelin.pp.parser.AccountRegisterParser;
import com.bravelin.pp.util.ToastUtil;
import com.bravelin.pp.util.Util;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.server.pp.api.DabaHttpClient;
import com.server.pp.api.UrlConstants;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;

public class LoginActivity extends BaseActivity implements View.OnClickListener{

	private TextView mTitle;
	private ImageView mBack;
	private TextView mLogin;
	private TextView mRegister;
	private EditText mUsername;
	private EditText mPwd;
	private TextView mForget;
	
	/**
	 * These hold the last values read by checkPhone and checkPwd, and login sends them without
	 * reading the text fields again.
	 */
	private String username = "";
	private String pwd = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		findViewById();
		initEvent();
		initView();
	}
	
	/**
	 * Posts cellphone and password from the fields that the checks in onClick fill, so it must
	 * only run after both checks have passed.
	 */
	private void login(){
		RequestParams params = new RequestParams();
		params.add("cellphone", username);
		params.add("password",pwd);
		DabaLog.d("daba_account", "username+" + username);
		DabaHttpClient.loginDaba(mContext, UrlConstants.DabaAccount.DABA_LOGIN, params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try{
					// The reply body is decoded as GB2312 before parsing. If that charset is
					// unsupported, the exception is only printed and nothing else happens.
					String data = new String(responseBody,"GB2312");
					DabaLog.d("daba_account", "onSuccess+data+" + data);
					AccountRegisterParser parser = new AccountRegisterParser();
					String token = parser.parse(data);
					// A nonzero errno from the parser means the server refused the login; its
					// message is shown and the screen stays open.
					if(parser.getErrno() != 0){
						ToastUtil.showMessage(mContext,parser.getErrorMsg());
					}else{
						// With errno 0 but a null or empty token nothing is stored, yet the screen
						// still closes below.
						if(token != null && !"".equals(token)){
							MySharePref.getMySharedPreferences(mContext).setValue("token", token);
							// The phone number that was entered is stored as the user id.
							MySharePref.getMySharedPreferences(mContext).setValue("userId", username);
							MySharePref.getMySharedPreferences(mContext).setbooleanValue("isLogin", true);
						}
						Util.hideKeyBoardAndFinish(LoginActivity.this);
					}
				}catch(UnsupportedEncodingException e){
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// The toast is shown for every failure; the body, when present, is only logged.
				ToastUtil.showMessage(mContext, "登录失败，请稍后再试");
				if(responseBody != null){
					try{
						String data = new String(responseBody,"GB2312");
						DabaLog.d("daba_account", "onFailure+data+" + data);
					}catch(UnsupportedEncodingException e){
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	protected void intent2Main(){
		// Finishes this screen before starting the main one, so back does not return to login.
		Util.hideKeyBoardAndFinish(this);
		Intent intent = new Intent();
		intent.setClass(mContext,MainActivity.class);
		startActivity(intent);
	}
	
	protected void intent2Register(){
		// Only hides the keyboard and does not finish, so login stays underneath the register
		// screen.
		Util.hideKeyBoard(this);
		Intent intent = new Intent();
		intent.setClass(mContext,RegisterActivity.class);
		startActivity(intent);
	}
	
	private void initEvent() {
		mBack.setOnClickListener(this);
		mLogin.setOnClickListener(this);
		mRegister.setOnClickListener(this);
		mForget.setOnClickListener(this);
	}
	
	private void initView(){
		mBack.setVisibility(View.VISIBLE);
		mTitle.setText(getResources().getString(R.string.login));
		mRegister.setVisibility(View.VISIBLE);
		mRegister.setText(getResources().getString(R.string.register));
		mRegister.setTextColor(getResources().getColor(R.color.common_btn_green));
	}

	private void findViewById() {
		mTitle = (TextView) findViewById(R.id.text_title);
		mBack = (ImageView) findViewById(R.id.button_bar_left);
		mLogin = (TextView) findViewById(R.id.login);
		mRegister = (TextView) findViewById(R.id.button_bar_right_text);
		mUsername = (EditText) findViewById(R.id.user_name);
		mPwd = (EditText) findViewById(R.id.user_pwd);
		mForget = (TextView) findViewById(R.id.pwd_forget);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.pwd_forget:
			intent2forget();
			break;
		case R.id.login:
			// The && short-circuits: when the phone check fails, the password is not read and only
			// the phone toast appears.
			if(checkPhone() && checkPwd()){
				login();
			}
			break;
		case R.id.button_bar_left:
			onBackPressed();
			break;
		case R.id.button_bar_right_text:
			intent2Register();
			break;
		}
	}

	private void intent2forget() {
		Util.hideKeyBoard(this);
		Intent intent = new Intent();
		intent.setClass(mContext,ForgetPwdActivity.class);
		startActivity(intent);
	}

	private boolean checkPhone() {
		if(mUsername.getText().toString() != null){
			username = mUsername.getText().toString();
		}
		// Only the length is checked, and it must be exactly 11 characters. For example, a
		// 10-digit entry shows the phone-number toast and returns false.
		if(!"".equals(username) && username.length() == 11){
			return true;
		}else{
			ToastUtil.showMessage(mContext,"请输入正确的电话号码");
			return false;
		}
	}
	
	private boolean checkPwd(){
		if(mPwd.getText().toString() != null){
			pwd = mPwd.getText().toString();
		}
		// Any non-empty password passes; no length or content rule applies here.
		if(!"".equals(pwd)){
			return true;
		}else{
			ToastUtil.showMessage(mContext,"请输入密码");
			return false;
		}
	}
}
