/*
 * Registration screen where a user enters a phone number, an SMS code and a password. The obtain
 * button checks the phone and then asks the server to send a code. The confirm button checks
 * phone, code and password in that order and then posts the registration. The check methods copy
 * the inputs into the phone, pwd, pwd2 and code fields, which the request builders read, so each
 * request sends the values from the checks run just before it. A successful registration stores
 * the returned token, marks the user logged in and moves on to CorporationVerifyActivity.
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
import com.bravelin.pp.parser.BaseParser;
import com.bravelin.pp.util.ToastUtil;
import com.bravelin.pp.util.Util;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.server.pp.api.DabaHttpClient;
import com.server.pp.api.UrlConstants;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;

/**
 * 注册页面
 * */
public class RegisterActivity extends BaseActivity implements View.OnClickListener{
	private ImageView mBack;
	private TextView mTitle;
	private TextView mSave;
	private EditText mPhoneNum;
	private EditText mPwd;
	private EditText mCode;
	private TextView mObtain;
	private TextView mSure;
	private TextView mProtocol;
	/**
	 * Filled only by checkPhone and read by both obtainCode and register; each request runs only
	 * after checkPhone returns true, so this empty default is never what gets sent.
	 */
	private String phone = "";
	private String pwd = "";
	private String pwd2 = "";
	private String code = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		
		// The views must be bound first, because initEvent and initView dereference the fields
		// that findViewById sets and would throw if run before it.
		findViewById();
		initEvent();
		initView();
		
	}
	
	/**获取验证码*/
	private void obtainCode(){
		RequestParams params = new RequestParams();
		params.add("cellphone", phone);
		params.add("type", "1");
		
		// Both callbacks decode the body as GB2312 text. onFailure only logs it and checks for
		// null first, since a failed request may carry no body.
		DabaHttpClient.obtainCode(mContext, UrlConstants.DabaAccount.DABA_OBTAIN_CODE, params, new AsyncHttpResponseHandler(){

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] data,
					Throwable arg3) {
				try {
					if(data != null){
						String dataBack = new String(data, "GB2312");
						DabaLog.d("daba_account", "onFailure+data+" + dataBack);
					}
					
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
			}

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] data) {
				try {
					String dataBack = new String(data, "GB2312");
					BaseParser parser = new BaseParser();
					parser.parse(dataBack);
					// A nonzero errno from BaseParser means the server refused the request, so its
					// error message is shown; zero means the code was sent, and a fixed
					// confirmation string is shown.
					if(parser.getErrno() != 0){
						ToastUtil.showMessage(mContext, parser.getErrorMsg());
					}else{
						ToastUtil.showMessage(mContext, getResources().getString(R.string.text_code_yet_send));
					}
					DabaLog.d("daba_account", "onSuccess+data+" + dataBack);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			
		});
	}
	/**注册*/
	private void register(){
		RequestParams params = new RequestParams();
		params.add("cellphone", phone);
		params.add("password", pwd);
		params.add("password2", pwd2);
		params.add("vCode", code);
		DabaLog.d("daba_account", "cellphone+" + phone);
		DabaHttpClient.registerDaba(mContext, UrlConstants.DabaAccount.DABA_REGISTER, params, new AsyncHttpResponseHandler(){

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] data,
					Throwable arg3) {
				try {
					if(data != null){
						String dataBack = new String(data, "GB2312");
						DabaLog.d("daba_account", "onFailure+data+" + dataBack);
					}
					
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
			}

			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] data) {
				try {
					String dataBack = new String(data, "GB2312");
					DabaLog.d("daba_account", "onSuccess+data+" + dataBack);
					AccountRegisterParser parser = new AccountRegisterParser();
					// parse returns the token and also sets the errno and error message that are
					// read just below.
					String token = parser.parse(dataBack);
					if(parser.getErrno() != 0){
						ToastUtil.showMessage(mContext, parser.getErrorMsg());
					}else{
						
						// The session is saved only when the token is non-empty, but with errno 0
						// the screen still finishes and moves on to CorporationVerifyActivity
						// either way; userId is stored as the phone number that was registered.
						if(token != null && !"".equals(token)){
							MySharePref.getMySharedPreferences(mContext).setValue("token", token);
							MySharePref.getMySharedPreferences(mContext).setValue("userId", phone);
							MySharePref.getMySharedPreferences(mContext).setbooleanValue("isLogin", true);
						}
						finish();
						intent2Corp();
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			
		});
	}
	
	/**
	 * Hides the keyboard and finishes through Util, then starts CorporationVerifyActivity with a
	 * type extra of 0.
	 */
	protected void intent2Corp(){
		Util.hideKeyBoardAndFinish(this);
		Intent intent = new Intent();
		intent.setClass(mContext, CorporationVerifyActivity.class);
		intent.putExtra("type", 0);
		startActivity(intent);
	}
	/**
	 * Works like intent2Corp but opens MainActivity with no extras.
	 */
	protected void intent2Main(){
		Util.hideKeyBoardAndFinish(this);
		Intent intent = new Intent();
		intent.setClass(mContext, MainActivity.class);
		startActivity(intent);
	}
	private void initEvent(){
		mBack.setOnClickListener(this);
		mSave.setOnClickListener(this);
		mObtain.setOnClickListener(this);
		mSure.setOnClickListener(this);
		mProtocol.setOnClickListener(this);
	}
	
	private void initView(){
		mBack.setVisibility(View.VISIBLE);
		mTitle.setText(getResources().getString(R.string.register));
		mSave.setText(getResources().getString(R.string.save));
	}
	
	private void findViewById(){
		
		mSure = (TextView)findViewById(R.id.sure);
		mTitle = (TextView)findViewById(R.id.text_title);
		mBack = (ImageView)findViewById(R.id.button_bar_left);
		mSave = (TextView)findViewById(R.id.button_bar_right_text);
		mObtain = (TextView)findViewById(R.id.obtain);
		mCode = (EditText)findViewById(R.id.verify_code);
		mPwd = (EditText)findViewById(R.id.login_pwd);
		mPhoneNum = (EditText)findViewById(R.id.phone_num);
		mProtocol = (TextView)findViewById(R.id.protocol_ppdaba);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sure:
			// The checks short-circuit, so the first failing field shows its own toast and the
			// later fields are not read; for example, an empty code stops before the password is
			// copied into pwd.
			if(checkPhone() && checkCode() && checkPwd()){
				register();
			}
			break;
		case R.id.obtain:
			if(checkPhone()){
				obtainCode();
			}
			break;
		case R.id.protocol_ppdaba:
			Intent protocol = new Intent();
			protocol.setClass(mContext, WebViewActivity.class);
			protocol.putExtra("url", "http://www.bus-app.example/static/common/html/agreement.html");
			startActivity(protocol);
			break;
		case R.id.button_bar_left:
			onBackPressed();
			break;
		default:
			break;
		}
		
		
	}
	
	/**
	 * 校验手机号
	 * */
	private boolean checkPhone(){
		if(mPhoneNum.getText().toString() != null){
			phone = mPhoneNum.getText().toString();
		}
		// Only the length is tested: an 11-character entry passes, while a 10-character entry such
		// as "1380013800" shows the error toast.
		if("".equals(phone) || phone.length() != 11){
			ToastUtil.showMessage(mContext,"请输入正确的电话号码");
			return false;
		}
		return true;
	}
	
	/**
	 * 校验短信验证码
	 * */
	private boolean checkCode(){
		if(mCode.getText().toString() != null){
			code = mCode.getText().toString();
		}
		if("".equals(code)){
			ToastUtil.showMessage(mContext,"请输入短信验证码");
			return false;
		}
		return true;
	}
	
	/**
	 * 校验密码
	 * */
	private boolean checkPwd(){
		if(mPwd.getText().toString() != null){
			pwd = mPwd.getText().toString();
			// pwd2 is always set to the same text as pwd, so the two password parameters sent by
			// register match.
			pwd2 = pwd;
		}
		if("".equals(pwd)){
			ToastUtil.showMessage(mContext,"请输入密码");
			return false;
		}
		
		return true;
	}
}
