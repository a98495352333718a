/*
 * Hosts the app's four-tab main screen and starts three background tasks when it is created.
 * onCreate builds the tab indicators, registers four tabs with empty placeholder content, then
 * requests user info, line area data and, at most every two days, update info; all responses are
 * decoded as GB2312 and cached in MySharePref. Tab switches all go through mTabChangeListener,
 * which opens the shared transaction ft, detaches every tab fragment found by tag, lets one isTab*
 * method add or reattach the chosen fragment, recolours the labels and commits. An accepted update
 * is downloaded, written to external storage, checked against the installed app's package name and
 * signatures, and only then installed.
 */
package com.bravelin.pp.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.bravelin.pp.MySharePref;
import com.bravelin.pp.PpApplication;
import com.bravelin.pp.R;
import com.bravelin.pp.common.DabaLog;
import com.bravelin.pp.data.UpdateData;
import com.bravelin.pp.data.User;
import com.bravelin.pp.fragment.TabEntryFragment;
import com.bravelin.pp.fragment.TabEventFragment;
import com.bravelin.pp.fragment.TabPersonalFragment;
import com.bravelin.pp.fragment.TabTicketFragment;
import com.bravelin.pp.parser.BaseParser;
import com.bravelin.pp.parser.UpdateParser;
import com.bravelin.pp.parser.UserInfoParser;
import com.bravelin.pp.util.ToastUtil;
import com.bravelin.pp.util.Util;
import com.bravelin.pp.view.CirecleView;
import com.bravelin.pp.view.DabaAlertDialog;
import com.bravelin.pp.view.FragmentTabHost;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.server.pp.api.DabaHttpClient;
import com.server.pp.api.UrlConstants;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.http.Header;

public class MainActivity extends BaseActivity implements View.OnClickListener{
	private FragmentTabHost mTabHost;
	/**
	 * Last selected tab as a 1-based code (1 line, 2 ticket, 3 event, 4 personal); the change
	 * listener falls back to it for an unrecognised tab id, and initTab also passes it to
	 * setCurrentTab.
	 */
	int CURRENT_TAB=3;

	TabWidget tabWidget;
	LinearLayout bottom_layout;

	RelativeLayout tabIndicator1,tabIndicator2,tabIndicator3,tabIndicator4;
	/**
	 * Transaction shared between onTabChanged and the isTab* methods; it is begun and committed
	 * inside onTabChanged, so the isTab* methods are only meaningful while that listener is
	 * running.
	 */
	FragmentTransaction ft;
	/**
	 * These four fields are reloaded from the FragmentManager by tag on every tab change; null
	 * means that tab's fragment has never been added.
	 */
	TabEventFragment mEventFragment;
	TabPersonalFragment mPersonalFragment;
	TabTicketFragment mTicketFragment;
	TabEntryFragment mLineFragment;
	/**
	 * Container for the dot on the fourth indicator, null until findTabView runs; getUserInfo
	 * shows it and selecting the personal tab hides it.
	 */
	private LinearLayout ivPoint4;
	private PopupWindow mPopWindow;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The indicators must exist before initTab hands them to the tab specs, and before
		// getUserInfo's callback may touch ivPoint4.
		findTabView();
		initTab();
		initLoginState();
		initAreaData();
		checkVersion();
		MobclickAgent.updateOnlineConfig(mContext);
		AnalyticsConfig.enableEncrypt(true);
	}
	

	/**
	 * 初始化所有线路运营区域数据
	 */
	private void initAreaData() {
		// Fetches the operating-area data for all lines and caches the raw response text for use
		// elsewhere.
		RequestParams params = new RequestParams();
		DabaHttpClient.getUserInfo(mContext,UrlConstants.DabaLine.URL_LINE_AREA,
				params , new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				// errorResponse can be null when no body came back; the body is decoded only for
				// logging, and a failure leaves any cached area data untouched.
				if (errorResponse != null) {
					try {
						String data = new String(errorResponse,"GB2312");
						DabaLog.d("daba_line", "onFailure+data+"+data);
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {
				try {
					String data = new String(response,"GB2312");
					DabaLog.d("daba_line", "onSuccess+data+"+data);
					BaseParser parser = new BaseParser();
					parser.parse(data);
					// Only errno 0 stores the full response text; any other errno stores an empty
					// string so older area data is not kept.
					if(parser.getErrno()==0){
						MySharePref.getMySharedPreferences(mContext).setValue("lineAreaDataJson", data);
					}else{
						MySharePref.getMySharedPreferences(mContext).setValue("lineAreaDataJson", "");
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	private void checkVersion() {
		// Milliseconds since the last check; with no stored time the default 0 makes the
		// difference huge, so the first launch always checks.
		long time = System.currentTimeMillis()-MySharePref.getMySharedPreferences(mContext).
				getLongValue("last_check_time", 0L);
		// 每两天检查一次更新
		if(time> 172800000L){
			checkUpdate();
		}
	}


	/**
	 * 检查更新操作
	 */
	private void checkUpdate() {
		// The timestamp is saved before the request goes out, so a failed request still counts and
		// the next attempt waits another two days.
		MySharePref.getMySharedPreferences(mContext).
		setLongValue("last_check_time", System.currentTimeMillis());
		RequestParams params = new RequestParams();
		DabaHttpClient.getUpdateInfo(mContext,UrlConstants.DabaPersonal.DABA_UPDATE,
				params , new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				if (errorResponse != null) {
					try {
						String data = new String(errorResponse,"GB2312");
						DabaLog.d("daba_account", "onFailure+data+"+data);
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {
				try {
					String data = new String(response,"GB2312");
					DabaLog.d("daba_account", "onSuccess+data+"+data);
					UpdateParser parser = new UpdateParser();
					UpdateData update = parser.parse(data);
					// No comparison with the installed version happens here; any non-null
					// UpdateData with errno 0 leads to the dialog.
					if(parser.getErrno()==0&&update!=null){
						DabaLog.d("daba_account", "新版本号："+update.version+",下载地址："+update.url);
						//升级
						showNewVersionDownloadDialog(update);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 显示新版本信息，运行下载新版本
	 * @param update
	 */
		private void showNewVersionDownloadDialog(final UpdateData update) {
			// update.msg becomes the dialog title; the negative button only dismisses, the
			// positive one starts the download.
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
		/**
		 * 下载新版本并安装
		 * @param update
		 */
		protected void downNewApk(final UpdateData update) {
				// The binary handler delivers the whole APK as one byte array, which onSuccess
				// writes to disk in a single call.
				DabaHttpClient.downNewApk(mContext, update.url, new BinaryHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] binAry) {
						DabaLog.d("daba_account", "downNewApk+onsuccess");
						// Target folder on external storage; mkdirs' result is not checked, so a
						// folder that cannot be created surfaces as an exception from
						// FileOutputStream inside the try below.
						String path = Environment
								.getExternalStorageDirectory() + "/ppdaba/download/";
						File fileParentPath = new File(path);
						if (!fileParentPath.exists()) {
							fileParentPath.mkdirs();
						}
						BufferedOutputStream bos = null;
						FileOutputStream fos = null;
						File apkFile = null;
						try {
							// The file name comes from the server's version string, e.g. version
							// 1.2 gives PPdaba_V1.2.apk in the download folder.
							path += "PPdaba_V"+update.version+".apk";
							File target = new File(path);
							// Rejects a version string that would move the file out of the
							// download folder: with version 1/../../a the canonical path resolves
							// to ppdaba/a.apk, whose parent differs, so an IOException goes to the
							// catch and the user sees a toast.
							if (!fileParentPath.getCanonicalFile().equals(target.getCanonicalFile().getParentFile())) {
								throw new IOException("Invalid apk file name");
							}
							// apkFile is set only after the path check passes, so a rejected name
							// leaves it null and the install step in finally does nothing.
							apkFile = target;
							fos = new FileOutputStream(apkFile);
							bos = new BufferedOutputStream(fos);
							bos.write(binAry);
						} catch (Exception e) {
							DabaLog.d("daba_account", "升级apk文件下载出错");
							ToastUtil.showMessage(mContext, "升级文件保存失败");
							e.printStackTrace();
						} finally {
							try {
								if (bos != null) {
									bos.close();
								}
								if (fos != null) {
									fos.close();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
							// Because this runs in finally, it also sees a file left by a failed
							// write; a file getPackageArchiveInfo cannot parse yields null archive
							// info, fails the check and is deleted rather than installed.
							if (apkFile != null && apkFile.exists()) {
								if (isSignedLikeInstalledApp(apkFile)) {
									Util.installApk(MainActivity.this, apkFile);
								} else {
									DabaLog.d("daba_account", "升级apk文件签名不一致");
									apkFile.delete();
								}
							}
						}
					}

					@Override
					public void onProgress(int bytesWritten, int totalSize) {
						super.onProgress(bytesWritten, totalSize);
					}

					// Accepts the APK only if it parses, carries at least one signature, has this
					// app's package name and has exactly the same set of signatures as the
					// installed app; sets ignore order, so installed {A} against archive {A, B}
					// fails.
					private boolean isSignedLikeInstalledApp(File apk) {
						PackageManager pm = getPackageManager();
						PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
								PackageManager.GET_SIGNATURES);
						if (archive == null || archive.signatures == null
								|| archive.signatures.length == 0
								|| !getPackageName().equals(archive.packageName)) {
							return false;
						}
						try {
							PackageInfo installed = pm.getPackageInfo(getPackageName(),
									PackageManager.GET_SIGNATURES);
							// An installed package reporting no signatures is treated as a
							// mismatch.
							if (installed.signatures == null) {
								return false;
							}
							return new HashSet<Signature>(Arrays.asList(installed.signatures))
									.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
						} catch (PackageManager.NameNotFoundException e) {
							return false;
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] binAry, Throwable error) {
						// A failed download is only logged; the user gets no message and nothing
						// is written.
						DabaLog.d("daba_account", "onFailure:"+update.url);
					}
				});
		}
	/**
	 * 更新用户信息
	 */
	private void initLoginState() {
		// Login state is refreshed by asking the server for the current user's info.
		getUserInfo();
	}

	/**
	 * 获取用户信息
	 */
	private void getUserInfo() {
		RequestParams params = new RequestParams();
		// The server's answer decides whether the cached session stays valid: errno 0 keeps it and
		// refreshes profile fields, anything else clears it.
		DabaHttpClient.getUserInfo(mContext,UrlConstants.DabaAccount.DABA_GET_INFO,
				params , new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {
				if (errorResponse != null) {
					try {
						String data = new String(errorResponse,"GB2312");
						DabaLog.d("daba_account", "onFailure+data+"+data);
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] response) {
				try {
					String data = new String(response,"GB2312");
					DabaLog.d("daba_account", "onSuccess+data+"+data);
					UserInfoParser parser = new UserInfoParser();
					User user = parser.parse(data);
					// User details are cached only when errno is 0 and the parser returned a user;
					// errno 0 with a null user changes nothing.
					if(parser.getErrno()==0){
						if(user!=null){
							/*************************************
							 * 此处输入成功操作：存贮用户的头像|企业Id
							 *************************************/		
							MySharePref.getMySharedPreferences(mContext).setValue("corpId", user.corpId);
							MySharePref.getMySharedPreferences(mContext).setbooleanValue("isCorp", user.isCorp);
							MySharePref.getMySharedPreferences(mContext).setValue("userUrl", user.avatar);
							MySharePref.getMySharedPreferences(mContext).setValue("shareWxUrl", user.shareUrlForWx);
							DabaLog.d("daba_account", "本地+"+PpApplication.getNewestCouponId(mContext)+",最新+"+user.newestCouponId);
							// Shows the coupon popup only when the server's newest coupon id is
							// higher than the stored one, then stores the new id; local 5 and
							// server 7 shows it and stores 7, and the next launch compares 7 with
							// 7 and stays quiet.
							if(PpApplication.getNewestCouponId(mContext)<user.newestCouponId){
								//弹出dialog
								showCouponPopWindow();
								MySharePref.getMySharedPreferences(mContext).setIntValue("newestCouponId", user.newestCouponId);
							}
							// The new-coupon flag is stored either way, but this code only ever
							// makes the dot visible (when the flag is 1); it never hides it here.
							MySharePref.getMySharedPreferences(mContext).setIntValue("isHasNewCoupon", user.isHasNewCoupon);
							if(user.isHasNewCoupon==1&&ivPoint4!=null){
								ivPoint4.setVisibility(View.VISIBLE);
							}
						}
					}else{
						// Any non-zero errno is treated as a lost session: token, user id, avatar,
						// corporate fields and share URL are cleared and isLogin set false.
						// newestCouponId goes back to 0, so after the next successful fetch any
						// coupon id above 0 triggers the popup again.
						DabaLog.d("daba_account", "个人信息请求fail+"+data);
						MySharePref.getMySharedPreferences(mContext).setValue("userUrl", "");
						MySharePref.getMySharedPreferences(mContext).setValue("token", "");
						MySharePref.getMySharedPreferences(mContext).setValue("userId", "");
						MySharePref.getMySharedPreferences(mContext).setValue("corpId", "");
						MySharePref.getMySharedPreferences(mContext).setbooleanValue("isLogin", false);
						MySharePref.getMySharedPreferences(mContext).setbooleanValue("isCorp", false);
						MySharePref.getMySharedPreferences(mContext).setValue("shareWxUrl", "");
						MySharePref.getMySharedPreferences(mContext).setIntValue("newestCouponId", 0);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Builds four indicators from the same tab_indicator layout, where child 0 is the icon, child
	 * 1 the label and, used only on the fourth, child 2 the dot container.
	 */
	public void findTabView(){
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		tabWidget = (TabWidget) findViewById(android.R.id.tabs);
		tabWidget.setDividerDrawable(R.color.white);
		// The TabWidget is reached by position (second child of the tab host's first LinearLayout)
		// and used only as the inflation parent, with attach false, so the indicators get layout
		// params but are not added yet.
		TabWidget tw = (TabWidget) ((LinearLayout)mTabHost.getChildAt(0)).getChildAt(1);

		tabIndicator1 = (RelativeLayout) LayoutInflater.from(this).inflate(
				R.layout.tab_indicator, tw, false);
		
		TextView tvTab1 = (TextView) tabIndicator1.getChildAt(1);
		ImageView ivTab1 = (ImageView) tabIndicator1.getChildAt(0);
		ivTab1.setBackgroundResource(R.drawable.tab_line_dual);
		tvTab1.setText(R.string.tab_line);
		
		tabIndicator2 = (RelativeLayout) LayoutInflater.from(this).inflate(
				R.layout.tab_indicator, tw, false);
		TextView tvTab2 = (TextView) tabIndicator2.getChildAt(1);
		ImageView ivTab2 = (ImageView) tabIndicator2.getChildAt(0);
		ivTab2.setBackgroundResource(R.drawable.tab_ticket_dual);
		tvTab2.setText(R.string.tab_ticket);


		tabIndicator3 = (RelativeLayout) LayoutInflater.from(this).inflate(
				R.layout.tab_indicator, tw, false);
		TextView tvTab3 = (TextView) tabIndicator3.getChildAt(1);
		ImageView ivTab3 = (ImageView) tabIndicator3.getChildAt(0);
		ivTab3.setBackgroundResource(R.drawable.tab_event_dual);
		tvTab3.setText(R.string.tab_event);

		
		tabIndicator4 = (RelativeLayout) LayoutInflater.from(this).inflate(
				R.layout.tab_indicator, tw, false);
		TextView tvTab4 = (TextView) tabIndicator4.getChildAt(1);
		ImageView ivTab4 = (ImageView) tabIndicator4.getChildAt(0);
		ivPoint4 = (LinearLayout) tabIndicator4.getChildAt(2);
		// The dot itself is a CirecleView added to the fourth indicator's container; it starts in
		// whatever visibility the layout gives it until getUserInfo or the listener changes it.
		CirecleView circle = new CirecleView(mContext, getResources().getColor(R.color.common_yellow_point), 10);
		ivPoint4.addView(circle);
		ivTab4.setBackgroundResource(R.drawable.tab_personal_dual);
		tvTab4.setText(R.string.tab_personal);
		
	}

	/**
	 * On first use adds a new fragment under its tag; later reattaches the instance the listener
	 * just detached, so the fragment object is reused rather than rebuilt.
	 */
	public void isTabLine() {
		if (mLineFragment == null) {
			ft.add(R.id.realtabcontent,new TabEntryFragment(), "line");
		} else {
			ft.attach(mLineFragment);
		}
	}

	public void isTabTicket() {
		if (mTicketFragment == null) {
			ft.add(R.id.realtabcontent,new TabTicketFragment(), "ticket");
		} else {
			ft.attach(mTicketFragment);
		}
	}
	
	public void isTabEvent() {
		if (mEventFragment == null) {
			ft.add(R.id.realtabcontent,new TabEventFragment(), "event");
		} else {
			ft.attach(mEventFragment);
		}
	}
	
	public void isTabPersonal() {
		if (mPersonalFragment == null) {
			ft.add(R.id.realtabcontent,new TabPersonalFragment(), "personal");
		} else {
			ft.attach(mPersonalFragment);
		}
	}

	public void initTab(){
		// setup() must run before addTab. The real content lives in fragments in
		// R.id.realtabcontent, so each tab gets only a DummyTabFactory placeholder.
		mTabHost.setup();
		mTabHost.setCurrentTab(CURRENT_TAB);
		mTabHost.setOnTabChangedListener(mTabChangeListener);
		// This tag is "Line" while the listener's checks use lower case; the listener matches it
		// through equalsIgnoreCase.
		TabHost.TabSpec tSpecLine = mTabHost.newTabSpec("Line");
		tSpecLine.setIndicator(tabIndicator1);
		tSpecLine.setContent(new DummyTabFactory(getBaseContext()));
		mTabHost.addTab(tSpecLine);

		TabHost.TabSpec tSpecTicket = mTabHost.newTabSpec("ticket");
		tSpecTicket.setIndicator(tabIndicator2);
		tSpecTicket.setContent(new DummyTabFactory(getBaseContext()));
		mTabHost.addTab(tSpecTicket);

		TabHost.TabSpec tSpecEvent = mTabHost.newTabSpec("event");
		tSpecEvent.setIndicator(tabIndicator3);
		tSpecEvent.setContent(new DummyTabFactory(getBaseContext()));
		mTabHost.addTab(tSpecEvent);
		
		TabHost.TabSpec tSpecPersonal = mTabHost.newTabSpec("personal");
		tSpecPersonal.setIndicator(tabIndicator4);
		tSpecPersonal.setContent(new DummyTabFactory(getBaseContext()));
		mTabHost.addTab(tSpecPersonal);
		
	}

	TabHost.OnTabChangeListener mTabChangeListener =  new TabHost.OnTabChangeListener() {
		@Override
		public void onTabChanged(String tabId) {
			// Fragments are looked up by tag each time rather than trusted from the fields, so
			// instances the FragmentManager already holds are found and reused.
			FragmentManager fm = getSupportFragmentManager();
			mLineFragment = (TabEntryFragment) fm.findFragmentByTag("line");
			mTicketFragment = (TabTicketFragment) fm.findFragmentByTag("ticket");
			mEventFragment = (TabEventFragment) fm.findFragmentByTag("event");
			mPersonalFragment = (TabPersonalFragment) fm.findFragmentByTag("personal");
			// Detaching all four first leaves exactly one tab fragment attached after the add or
			// attach below.
			ft = fm.beginTransaction();
			if (mLineFragment != null){
				ft.detach(mLineFragment);
			}
			if (mTicketFragment != null){
				ft.detach(mTicketFragment);
			}
			if (mEventFragment != null){
				ft.detach(mEventFragment);
			}
			if (mPersonalFragment != null){
				ft.detach(mPersonalFragment);
			}
			if (tabId.equalsIgnoreCase("line")){
				isTabLine();
				mTabHost.setCurrentTabByTag("line");
				// Each branch records its code in CURRENT_TAB so the fallback switch below can
				// restore the same tab later.
				CURRENT_TAB = 1;
				((TextView)tabIndicator1.getChildAt(1)).setTextColor(getResources().getColor(R.color.common_text_yellow));
				((TextView)tabIndicator2.getChildAt(1)).setTextColor(getResources().getColor(R.color.common_text_gray));
				((TextView)tabIndicator3.getChildAt(1)).setTextColor(getResources().getColor(R.color.common_text_gray));
				((TextView)tabIndicator4.getChildAt(1)).setTextColor(getResources().getColor(R.color.common_text_gray));
				MobclickAgent.onEvent(mContext,"tab_line");
			}else if (tabId.equalsIgnoreCase("ticket")){
				isTabTicket();
				mTabHost.setCurrentTabByTag("ticket");
				CURRENT_TAB = 2;
				((TextView)tabIndicator1.getChildAt(1)).setTextColor(getResources().getColor(R.color.common_text_gray));
				((TextView)tabIndicator2.getChildAt(1)).setTextColor(getResources().getColor(R.color.common_text_yellow));
				((TextView)tabIndicator3.getChildAt(1)).setTextColor(getResources().getColor(R.color.common_text_gray));
				((TextView)tabIndicator4.getChildAt(1)).setTextColor(getResources().getColor(R.color.common_text_gray));
				MobclickAgent.onEvent(mContext,"tab_ticket");
			}else if(tabId.equalsIgnoreCase("event")){
				isTabEvent();
				mTabHost.setCurrentTabByTag("event");
				CURRENT_TAB = 3;
				((TextView)tabIndicator1.getChildAt(1)).setTextColor(getResources().getColor(R.color.common_text_gray));
				((TextView)tabIndicator2.getChildAt(1)).setTextColor(getResources().getColor(R.color.common_text_gray));
				((TextView)tabIndicator3.getChildAt(1)).setTextColor(getResources().getColor(R.color.common_text_yellow));
				((TextView)tabIndicator4.getChildAt(1)).setTextColor(getResources().getColor(R.color.common_text_gray));
				MobclickAgent.onEvent(mContext,"tab_event");
			}else if(tabId.equalsIgnoreCase("personal")){
				mTabHost.setCurrentTabByTag("personal");
				isTabPersonal();
				CURRENT_TAB = 4;
				((TextView)tabIndicator1.getChildAt(1)).setTextColor(getResources().getColor(R.color.common_text_gray));
				((TextView)tabIndicator2.getChildAt(1)).setTextColor(getResources().getColor(R.color.common_text_gray));
				((TextView)tabIndicator3.getChildAt(1)).setTextColor(getResources().getColor(R.color.common_text_gray));
				((TextView)tabIndicator4.getChildAt(1)).setTextColor(getResources().getColor(R.color.common_text_yellow));
				// Opening the personal tab hides the new-coupon dot; the stored isHasNewCoupon
				// value is not changed.
				if(ivPoint4!=null){
					ivPoint4.setVisibility(View.INVISIBLE);
				}
				MobclickAgent.onEvent(mContext,"tab_personal");
			}else{
				switch (CURRENT_TAB) {
				case 1:
					isTabLine();
					((TextView)tabIndicator1.getChildAt(1)).setTextColor(getResources().getColor(R.color.common_text_yellow));
					((TextView)tabIndicator2.getChildAt(1)).setTextColor(getResources().getColor(R.color.common_text_gray));
					((TextView)tabIndicator3.getChildAt(1)).setTextColor(getResources().getColor(R.color.common_text_gray));
					((TextView)tabIndicator4.getChildAt(1)).setTextColor(getResources().getColor(R.color.common_text_gray));
					break;
				case 2:
					isTabTicket();
					((TextView)tabIndicator1.getChildAt(1)).setTextColor(getResources().getColor(R.color.common_text_gray));
					((TextView)tabIndicator2.getChildAt(1)).setTextColor(getResources().getColor(R.color.common_text_yellow));
					((TextView)tabIndicator3.getChildAt(1)).setTextColor(getResources().getColor(R.color.common_text_gray));
					((TextView)tabIndicator4.getChildAt(1)).setTextColor(getResources().getColor(R.color.common_text_gray));
					break;
				case 3:
					isTabEvent();
					((TextView)tabIndicator1.getChildAt(1)).setTextColor(getResources().getColor(R.color.common_text_gray));
					((TextView)tabIndicator2.getChildAt(1)).setTextColor(getResources().getColor(R.color.common_text_gray));
					((TextView)tabIndicator3.getChildAt(1)).setTextColor(getResources().getColor(R.color.common_text_yellow));
					((TextView)tabIndicator4.getChildAt(1)).setTextColor(getResources().getColor(R.color.common_text_gray));
					break;
				case 4:
					isTabPersonal();
					((TextView)tabIndicator1.getChildAt(1)).setTextColor(getResources().getColor(R.color.common_text_gray));
					((TextView)tabIndicator2.getChildAt(1)).setTextColor(getResources().getColor(R.color.common_text_gray));
					((TextView)tabIndicator3.getChildAt(1)).setTextColor(getResources().getColor(R.color.common_text_gray));
					((TextView)tabIndicator4.getChildAt(1)).setTextColor(getResources().getColor(R.color.common_text_yellow));
					break;
				default:
					isTabLine();
					((TextView)tabIndicator1.getChildAt(1)).setTextColor(getResources().getColor(R.color.common_text_yellow));
					((TextView)tabIndicator2.getChildAt(1)).setTextColor(getResources().getColor(R.color.common_text_gray));
					((TextView)tabIndicator3.getChildAt(1)).setTextColor(getResources().getColor(R.color.common_text_gray));
					((TextView)tabIndicator4.getChildAt(1)).setTextColor(getResources().getColor(R.color.common_text_gray));
					break;
				}
			}
			// One commit applies the detaches and the add or attach together, so the change is
			// applied as a single transaction.
			ft.commit();
		}
	};

	/**
	 * Supplies an empty zero-size view for every tab, since the visible content is the fragment
	 * the listener places in realtabcontent.
	 */
	static class DummyTabFactory implements TabHost.TabContentFactory {
		private final Context mContext;
		public DummyTabFactory(Context context) {
			mContext = context;
		}

		@Override
		public View createTabContent(String tag) {
			View v = new View(mContext);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}

	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * 显示优惠券弹窗
	 */
	private void showCouponPopWindow() {
		// Builds a full-screen popup from common_pop_coupon over a solid background colour,
		// centred on the tab host; each call replaces mPopWindow with a new window.
		View layout = ((LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
						R.layout.common_pop_coupon, null);
		mPopWindow = new PopupWindow(mContext);
		RelativeLayout mSure = (RelativeLayout) layout.findViewById(R.id.pop_coupon_sure);
		// 设置布局的参数
		mPopWindow.setContentView(layout);
		mPopWindow.setFocusable(true);
		mPopWindow.setOutsideTouchable(true);
		mPopWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		mPopWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		ColorDrawable dw = new ColorDrawable(getResources().getColor(R.color.common_bg_ticket));
		mPopWindow.setBackgroundDrawable(dw);
		// A freshly created PopupWindow is not showing, so this call always takes the show branch.
		if (mPopWindow.isShowing()) {
			mPopWindow.dismiss();
		} else {
			mPopWindow.showAtLocation(mTabHost, Gravity.CENTER, 0, 0);
			mPopWindow.update();
		}

		// The confirm button only dismisses the popup; outside touches can also close it because
		// it is focusable and outside-touchable.
		mSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPopWindow.isShowing()) {
					mPopWindow.dismiss();
				}
			}
		});
	}
}
