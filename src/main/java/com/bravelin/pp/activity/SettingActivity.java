/*
 * Builds the settings screen, sending each tapped row either to another activity or to one of two
 * network flows. Checking for updates stores the check time in preferences and asks the server for
 * version info. If the error number is zero, a dialog offers a download, and the saved APK goes to
 * the installer only when its package name and signatures match the running app. Logging out posts
 * to the server; on success it clears the stored session values and returns to MainActivity. The
 * change-password and logout rows both check the login flag before doing anything.
 */
package com.bravelin.pp.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravelin.pp.MySharePref;
import com.bravelin.pp.PpApplication;
import com.bravelin.pp.R;
import com.bravelin.pp.common.DabaLog;
import com.bravelin.pp.data.UpdateData;
import com.bravelin.pp.parser.BaseParser;
import com.bravelin.pp.parser.UpdateParser;
import com.bravelin.pp.util.ToastUtil;
import com.bravelin.pp.util.Util;
import com.bravelin.pp.view.DabaAlertDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.server.pp.api.DabaHttpClient;
import com.server.pp.api.UrlConstants;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.apache.http.Header;

/**
 * onClick dispatches by view id, so a view registered in initEvent without a matching case would
 * be ignored silently; every registered row currently has one.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = SettingActivity.class.getSimpleName();
	private TextView mTitle;
	private ImageView mBack;
	private RelativeLayout mContact;
	private RelativeLayout mUpdate;
	private RelativeLayout mAbort;
	private RelativeLayout mSuggest;
	private RelativeLayout mChangePwd;
	private RelativeLayout mQuestion;
	private TextView mExit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: findViewById must fill the fields before initEvent and initView use
		// them, or those calls would hit null references.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		findViewById();
		initEvent();
		initView();
	}

	private void initEvent() {
		mBack.setOnClickListener(this);
		mContact.setOnClickListener(this);
		mUpdate.setOnClickListener(this);
		mAbort.setOnClickListener(this);
		mSuggest.setOnClickListener(this);
		mChangePwd.setOnClickListener(this);
		mQuestion.setOnClickListener(this);
		mExit.setOnClickListener(this);
	}

	private void initView() {
		mBack.setVisibility(View.VISIBLE);
		mTitle.setText(getResources().getString(R.string.text_setting));
	}

	private void findViewById() {
		mTitle = (TextView) findViewById(R.id.text_title);
		mBack = (ImageView) findViewById(R.id.button_bar_left);
		mContact = (RelativeLayout) findViewById(R.id.setting_item_contact);
		mUpdate = (RelativeLayout) findViewById(R.id.setting_item_update);
		mAbort = (RelativeLayout) findViewById(R.id.setting_item_about);
		mSuggest = (RelativeLayout) findViewById(R.id.setting_item_suggest);
		mChangePwd = (RelativeLayout) findViewById(R.id.setting_item_change_password);
		mQuestion = (RelativeLayout) findViewById(R.id.setting_item_question);
		mExit = (TextView) findViewById(R.id.setting_item_exit);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_item_update:
			checkUpdate();
			break;
		case R.id.setting_item_about:
			Intent abort = new Intent();
			abort.setClass(mContext, AbortActivity.class);
			startActivity(abort);
			break;
		case R.id.setting_item_suggest:
			Intent suggest = new Intent();
			suggest.setClass(mContext, SuggestActivity.class);
			startActivity(suggest);
			break;
		case R.id.setting_item_change_password:
			// When the user is logged out, only a toast asking them to log in is shown and the
			// password screen is never opened.
			if(PpApplication.getIsLogin(mContext)) {
				Intent change = new Intent();
				change.setClass(mContext, EditPwdActivity.class);
				startActivity(change);
			} else {
				ToastUtil.showMessage(mContext, "请先登录才能修改密码");
			}
			break;
		case R.id.setting_item_question:
			Intent question = new Intent();
			question.setClass(mContext, WebViewActivity.class);
			// The page address travels to WebViewActivity under the "url" extra key.
			question.putExtra("url", "http://www.service.example/static/common/html/question.html");
			startActivity(question);
			break;
		case R.id.setting_item_contact:
			Intent contact = new Intent();
			contact.setClass(mContext, ContactActivity.class);
			startActivity(contact);
			break;
		case R.id.setting_item_exit:
			// Logout is requested only when logged in; otherwise a toast says the user is not
			// logged in.
			if(PpApplication.getIsLogin(mContext)) {
				logout();
			} else {
				ToastUtil.showMessage(mContext, "您现在尚未登录");
			}
			break;
		case R.id.button_bar_left:
			this.onBackPressed();
			break;
		}
	}
	
	private void checkUpdate() {
		// The timestamp is written before the request goes out, so it records attempts, including
		// ones that later fail.
		MySharePref.getMySharedPreferences(mContext).setLongValue("last_check_time", System.currentTimeMillis());
		RequestParams params = new RequestParams();
		
		AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {

			// A failed check only logs the body, decoded as GB2312, when one is present; the user
			// sees nothing.
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				String data;
				try {
					if(responseBody != null) {
						data = new String(responseBody,"GB2312");
						DabaLog.d("daba_account", "onFailure+data+"+data);
					} 
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				try {
					// Bytes are decoded as GB2312 before parsing, the same charset the logout and
					// suggestion handlers use.
					String data = new String(responseBody,"GB2312");
					DabaLog.d("daba_account", "onSuccess+data+"+data);
					UpdateParser parser = new UpdateParser();
					UpdateData update = parser.parse(data);
					// A nonzero error number shows the server's message; with zero, a null parse
					// result skips the dialog, so the check ends silently.
					if(parser.getErrno() != 0) {
						ToastUtil.showMessage(mContext, parser.getErrorMsg());
					} else {
						if(update != null) {
							DabaLog.d("daba_account", "新版本号："+update.version+",下载地址："+update.url);
							showNewVersionDownloadDialog(update);
						}
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			
		};
		DabaHttpClient.getUpdateInfo(mContext, UrlConstants.DabaPersonal.DABA_UPDATE, params, handler);
	}
	
	/**
	 * The server-supplied msg becomes the title; "later" just dismisses, while the confirm button
	 * starts the download.
	 */
	private void showNewVersionDownloadDialog(final UpdateData update) {
		DabaAlertDialog.Builder builder = new DabaAlertDialog.Builder(mContext);
		builder.setTitle(update.msg);
		builder.setNegativeButton("下次再说", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton("确定下载", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				downNewApk(update);
			}
		});
		builder.create().show();
	}

	protected void downNewApk(final UpdateData update) {
		
		BinaryHttpResponseHandler handler = new BinaryHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] binaryData, Throwable error) {
				DabaLog.d("daba_account", "onFailure:"+update.url);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] binaryData) {
				DabaLog.d("daba_account", "downNewApk+onsuccess");
				// APKs are kept under ppdaba/download on external storage; the mkdirs result is
				// not checked, so a failure only shows up when the stream is opened.
				String filePath = Environment.getExternalStorageDirectory() + "/ppdaba/download/";
				File dir = new File(filePath);
				if(!dir.exists()) {
					dir.mkdirs();
				}
				File f = null;
				FileOutputStream fileOut = null;
				BufferedOutputStream out = null;
				// Save the downloaded APK, then hand it to the installer
				try {
					// The name is built from the version, e.g. version 2.1 gives PPdaba_V2.1.apk.
					f = new File(filePath+"PPdaba_V"+update.version+".apk");
					// Canonical paths resolve ".." segments, so a version such as "../x" would put
					// the file outside the download directory; the mismatch throws before any
					// stream opens and is handled by the catch below.
					File parent = f.getCanonicalFile().getParentFile();
					if(parent == null || !parent.equals(dir.getCanonicalFile())) {
						throw new IOException("Invalid apk file name");
					}
					fileOut = new FileOutputStream(f);
					out = new BufferedOutputStream(fileOut);
					
					out.write(binaryData);
				} catch (Exception e) {
					DabaLog.d("daba_account", "升级apk文件下载出错");
					ToastUtil.showMessage(mContext, "升级文件保存失败");
					e.printStackTrace();
				} finally {
					// This runs even after a failure, but installation still needs the file to
					// exist and to pass hasSameSignature.
					if(f != null && f.exists() && hasSameSignature(f)) {
						Util.installApk(SettingActivity.this, f);
					}
					try {
						// The buffered stream is closed first so its buffer is flushed into
						// fileOut before fileOut itself is closed.
						if(out != null) {
							out.close();
						}
						if(fileOut != null) {
							fileOut.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
			}

			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				// Progress is passed straight to the base handler; nothing is shown to the user.
				super.onProgress(bytesWritten, totalSize);
			}
			
			
		};
		// The download URL comes unchanged from the update response.
		DabaHttpClient.downNewApk(mContext, update.url, handler);
	}

	/**
	 * Returns false if the archive can't be parsed, carries no signatures, or names a different
	 * package; otherwise it compares its signature array with the installed app's, element by
	 * element and in order. A NameNotFoundException while looking up the app's own package also
	 * yields false.
	 */
	private boolean hasSameSignature(File apk) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if(archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private void logout() {
		RequestParams params = new RequestParams();
		AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				String data;
				try {
					if(responseBody != null) {
						data = new String(responseBody,"GB2312");
						DabaLog.d("daba_account", "onFailure+data+"+data);
					} 
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				try {
					String data = new String(responseBody,"GB2312");
					DabaLog.d("daba_account", "onSuccess+data+"+data);
					// BaseParser is used only for its error number and message; the parse result
					// itself is ignored.
					BaseParser parser = new BaseParser();
					parser.parse(data);
					if(parser.getErrno() != 0) {
						ToastUtil.showMessage(mContext, parser.getErrorMsg());
					} else {
						// On success, token, userId, userUrl and corpId are set to empty strings
						// and isLogin and isCorp to false.
						MySharePref.getMySharedPreferences(mContext).setValue("token", "");
						MySharePref.getMySharedPreferences(mContext).setValue("userId", "");
						MySharePref.getMySharedPreferences(mContext).setbooleanValue("isLogin", false);
						MySharePref.getMySharedPreferences(mContext).setValue("userUrl", "");
						MySharePref.getMySharedPreferences(mContext).setValue("corpId", "");
						MySharePref.getMySharedPreferences(mContext).setbooleanValue("isCorp", false);
						ToastUtil.showMessage(mContext, "登出成功");
						Intent intent = new Intent();
						intent.setClass(mContext, MainActivity.class);
						// CLEAR_TOP removes activities stacked above an existing MainActivity, and
						// this activity also finishes, so Back can't return to logged-in screens.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
						startActivity(intent);
						Util.hideKeyBoardAndFinish(SettingActivity.this);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			
			
		};
		DabaHttpClient.logoutDaba(mContext, UrlConstants.DabaAccount.DABA_LOGOUT, params, handler);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
}
