/*
 * Shows the event tab: it inflates its layout, looks up the title and item rows in the host
 * activity once that activity exists, and sends all row taps through one click handler. The vote,
 * research and company rows need a login; without one they show a toast. With a login, a tap opens
 * a web page or the company screen. Each tap on those three rows is reported as an analytics event
 * whether or not the user is logged in.
 */
package com.bravelin.pp.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravelin.pp.PpApplication;
import com.bravelin.pp.R;
import com.bravelin.pp.activity.CompanyActivity;
import com.bravelin.pp.activity.WebViewActivity;
import com.bravelin.pp.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

public class TabEventFragment extends BaseFragment implements View.OnClickListener {
    private TextView mTitle;
	private RelativeLayout mVote;
	private RelativeLayout mResearch;
	private RelativeLayout mCompany;
    private RelativeLayout mContract;
    private RelativeLayout mFans;// 公众号
    private RelativeLayout mActive;// 线下互动
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View contentView = inflater.inflate(R.layout.fragment_tab_event, container, false);
		return contentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views must be looked up before listeners are attached and text is set. The lookup goes
		// through getActivity(), so it can only run once the activity holds this fragment's view,
		// which is why it happens here and not in onCreateView.
		findViewById();
		initEvent();
		initView();
	}

	private void initView() {
	    mTitle.setText(getResources().getString(R.string.tab_event));
	}

	private void initEvent() {
		mVote.setOnClickListener(this);
		mResearch.setOnClickListener(this);
		mCompany.setOnClickListener(this);
		mContract.setOnClickListener(this);
		mFans.setOnClickListener(this);
		mActive.setOnClickListener(this);
	}

	private void findViewById() {
	    mTitle = (TextView) getActivity().findViewById(R.id.text_title);
		mVote = (RelativeLayout) getActivity().findViewById(R.id.personal_item_vote);
		mResearch = (RelativeLayout) getActivity().findViewById(R.id.personal_item_research);
		mCompany = (RelativeLayout) getActivity().findViewById(R.id.personal_item_company);
		mContract = (RelativeLayout) getActivity().findViewById(R.id.personal_item_contract);
		mFans = (RelativeLayout) getActivity().findViewById(R.id.personal_item_fans);
		mActive = (RelativeLayout) getActivity().findViewById(R.id.personal_item_active);
	}

	@Override
	public void onClick(View v) {
	    Intent intent ;
		// Every row shares this listener, so the view id picks the action. An id without a case
		// falls to default and does nothing.
		switch (v.getId()) {
			case R.id.personal_item_vote:
				if(!PpApplication.getIsLogin(mContext)){
					ToastUtil.showMessage(mContext, "请先登录才能参与");
				}else{
					intent = new Intent();
					intent.setClass(mContext, WebViewActivity.class);
					intent.putExtra("url", "http://survey.coachapp.example/jq/5049361.aspx");
					startActivity(intent);
				}
                // This runs outside the if/else, so the event counts refused taps as well as ones
                // that opened the page.
                MobclickAgent.onEvent(mContext, "event_new_line");
				break;
			case R.id.personal_item_research:
				if(!PpApplication.getIsLogin(mContext)){
					ToastUtil.showMessage(mContext, "请先登录才能定制");
				}else{
				    intent = new Intent();
					intent.setClass(mContext, WebViewActivity.class);
					intent.putExtra("url", "http://www.sojump.com/jq/4670508.aspx");
					startActivity(intent);
				}
                MobclickAgent.onEvent(mContext, "event_make");
				break;
			case R.id.personal_item_company:
				if (!PpApplication.getIsLogin(mContext)) {
					ToastUtil.showMessage(mContext, "请先登录才能查看");
				} else {
					intent = new Intent();
					intent.setClass(mContext, CompanyActivity.class);
					startActivity(intent);
				}
				MobclickAgent.onEvent(mContext, "event_company");
				break;
			default:
				break;
		}
	}

}
