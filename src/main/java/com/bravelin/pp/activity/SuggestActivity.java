/*
 * Collects a suggestion and optional contact text, then posts both to the server when the send
 * text in the title bar is tapped. An empty suggestion is refused with a toast before any request
 * is made. A reply with a zero error number clears both fields and thanks the user; a nonzero one
 * shows the server's message. A network failure shows a try-later toast and logs any body.
 */
package com.bravelin.pp.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravelin.pp.R;
import com.bravelin.pp.common.DabaLog;
import com.bravelin.pp.parser.BaseParser;
import com.bravelin.pp.util.ToastUtil;
import com.bravelin.pp.util.Util;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.server.pp.api.DabaHttpClient;
import com.server.pp.api.UrlConstants;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;

public class SuggestActivity extends BaseActivity implements View.OnClickListener {

	private TextView mRightText;
	private TextView mTitle;
	private ImageView mBack;
	private TextView mContent;
	private TextView mContact;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_suggest);
		findViewById();
		initEvent();
		initView();
		// initData has an empty body, so it adds nothing after the views are set up.
		initData();
	}

	private void findViewById() {
		mRightText = (TextView) findViewById(R.id.button_bar_right_text);
		mTitle = (TextView) findViewById(R.id.text_title);
		mBack = (ImageView) findViewById(R.id.button_bar_left);
		mContent = (TextView) findViewById(R.id.suggest_edittext);
		mContact = (TextView) findViewById(R.id.suggest_info_edittext);
	}

	private void initEvent() {
		mBack.setOnClickListener(this);
		mRightText.setOnClickListener(this);
	}

	private void initView() {
		mTitle.setText(getResources().getString(R.string.text_suggest));
		mRightText.setText(getResources().getString(R.string.send));
		mRightText.setVisibility(View.VISIBLE);
		mBack.setVisibility(View.VISIBLE);
	}

	private void initData() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_bar_left:
			// Back hides the keyboard before finishing, so it doesn't stay open over the previous
			// screen.
			Util.hideKeyBoardAndFinish(this);
			break;
		case R.id.button_bar_right_text:
			// Only the suggestion must be non-empty; whitespace-only text passes, and the contact
			// field may be blank.
			if (mContent.getText().toString() != null && !"".equals(mContent.getText().toString())) {
				sendSuggest(mContent.getText().toString(), mContact.getText().toString());
			} else {
				ToastUtil.showMessage(mContext, "建议内容不能为空");
			}
			break;
		}
	}

	protected void sendSuggest(String content, String contact) {
		RequestParams params = new RequestParams();
		params.add("contact", contact);
		params.add("content", content);
		AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// The toast comes before decoding, so it appears even when responseBody is null.
				ToastUtil.showMessage(mContext, "提交失败，请稍后再试");
				String data;
				try {
					if (responseBody != null) {
						data = new String(responseBody, "GB2312");
						DabaLog.d("daba_line", "onFailure+data+" + data);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					String data = new String(responseBody, "GB2312");
					DabaLog.d("daba_line", "onSuccess+data+" + data);
					BaseParser parser = new BaseParser();
					parser.parse(data);
					if (parser.getErrno() != 0) {
						ToastUtil.showMessage(mContext, parser.getErrorMsg());
					} else {
						// The fields are cleared only on success, so a failed send keeps the text
						// for another try.
						mContent.setText("");
						mContact.setText("");
						ToastUtil.showMessage(mContext, "感谢您的反馈与建议");

					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

		};
		DabaHttpClient.sendSuggest(mContext, UrlConstants.DabaPersonal.DABA_SUGGEST, params, handler);
	}
}
