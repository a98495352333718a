/*
 * Builds the personal tab: it shows the masked account name, the corporate verification state, the
 * avatar and a new-coupon badge, and sends taps on its rows to the login, order, coupon,
 * verification, settings and web screens. isLastLogin is set in onCreate and updated in onResume,
 * so the profile request runs once per move into the logged-in state. The request's response is
 * written to shared preferences, after which the verification label and avatar are refreshed.
 * Sharing goes through a full-screen popup whose buttons use this same click handler, then through
 * either the WeChat SDK or the system share chooser.
 */
package com.bravelin.pp.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravelin.pp.MySharePref;
import com.bravelin.pp.PpApplication;
import com.bravelin.pp.R;
import com.bravelin.pp.activity.CorporationVerifyActivity;
import com.bravelin.pp.activity.EditActivity;
import com.bravelin.pp.activity.LoginActivity;
import com.bravelin.pp.activity.MyCouponActivity;
import com.bravelin.pp.activity.MyOrderActivity;
import com.bravelin.pp.activity.SettingActivity;
import com.bravelin.pp.activity.SuggestActivity;
import com.bravelin.pp.activity.WebViewActivity;
import com.bravelin.pp.common.DabaLog;
import com.bravelin.pp.data.User;
import com.bravelin.pp.image.ImageLoadConfigFactory;
import com.bravelin.pp.parser.UserInfoParser;
import com.bravelin.pp.share.ShareUtil;
import com.bravelin.pp.util.ToastUtil;
import com.bravelin.pp.util.Util;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.server.pp.api.DabaHttpClient;
import com.server.pp.api.UrlConstants;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;

public class TabPersonalFragment extends BaseFragment implements
        View.OnClickListener {

    private RelativeLayout mScore, mOrder, mCoupon;
    private RelativeLayout mShare, mSetting, mQuestion, mFeedback,
            mCorporation;
    /**
     * showSharePopWindow creates a new one on every share tap. The popup button cases in onClick
     * dereference it, which works because those buttons exist only inside the popup it hosts.
     */
    private PopupWindow mPopWindow;

    private TextView mPhone, mTrust, mAccompany, mThrough, mCorpText;
    private ImageView mPhone_image, mNewTip;

    /**
     * Built on the first WeChat share and reused for later shares.
     */
    private IWXAPI mWeixinApi;
    /**
     * shareToWeixin reads this to choose between timeline and chat, so onClick must set it before
     * calling that method.
     */
    private boolean isTimeLine = false;

    /**
     * Login state as seen at the last onCreate or onResume. Comparing it with the current state
     * detects a login that happened while another screen was in front.
     */
    private boolean isLastLogin = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The profile is fetched at creation only when the user is already logged in. If not,
        // onResume fetches it after a later login.
        if (PpApplication.getIsLogin(mContext)) {
            isLastLogin = true;
            getUserInfo();
        } else {
            isLastLogin = false;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_tab_personal,
                container, false);
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        findViewById();
        initEvent();
        initView();
    }

    /**
     * Called from onActivityCreated and again from every onResume, so changes made on the login,
     * edit or verification screens appear when the user comes back.
     */
    private void initView() {
        if (PpApplication.getIsLogin(mContext)) {
            // An 11-character user id is masked to its first 3 and last 4 characters, so
            // 13812345678 becomes 138****5678. Any other length, including empty, is shown as is.
            if (!"".equals(PpApplication.getUserId(mContext))
                    && PpApplication.getUserId(mContext).length() == 11) {
                mPhone.setText(PpApplication.getUserId(mContext).substring(0, 3)
                        + "****"
                        + PpApplication.getUserId(mContext).substring(7, 11));
            } else
                mPhone.setText(PpApplication.getUserId(mContext));

            if (PpApplication.getIsCorp(mContext))// 已经认证
                mCorpText.setText("已认证");
            else
                mCorpText.setText("+验证");

        } else {
            mPhone.setText("登录/注册");
            mCorpText.setText("+验证");
        }
        // The avatar is loaded whether or not the user is logged in, with the PERSONAL_AVATAR
        // display options.
        ImageLoader.getInstance().displayImage(PpApplication.getAvatar(mContext), 
                mPhone_image, ImageLoadConfigFactory.PERSONAL_AVATAR);
    }

    private void initEvent() {
        mShare.setOnClickListener(this);
        mOrder.setOnClickListener(this);
        mScore.setOnClickListener(this);
        mCoupon.setOnClickListener(this);
        mSetting.setOnClickListener(this);
        mPhone.setOnClickListener(this);
        mTrust.setOnClickListener(this);
        mAccompany.setOnClickListener(this);
        mThrough.setOnClickListener(this);
        mPhone_image.setOnClickListener(this);
        mPhone.setOnClickListener(this);
        mQuestion.setOnClickListener(this);
        mFeedback.setOnClickListener(this);
        mCorporation.setOnClickListener(this);
        mCorpText.setOnClickListener(this);
    }

    /**
     * Views are found through the host activity, so this must run after the activity's hierarchy
     * contains this fragment's layout, that is, from onActivityCreated.
     */
    private void findViewById() {
        mShare = (RelativeLayout) getActivity().findViewById(
                R.id.personal_item_share);
        mOrder = (RelativeLayout) getActivity().findViewById(
                R.id.personal_item_order);
        mCoupon = (RelativeLayout) getActivity().findViewById(
                R.id.personal_item_coupon);
        mScore = (RelativeLayout) getActivity().findViewById(
                R.id.personal_item_score);
        mSetting = (RelativeLayout) getActivity().findViewById(
                R.id.personal_item_setting);
        mQuestion = (RelativeLayout) getActivity().findViewById(
                R.id.personal_item_question);
        mFeedback = (RelativeLayout) getActivity().findViewById(
                R.id.personal_item_feedback);
        mPhone = (TextView) getActivity().findViewById(R.id.personal_phone);
        mTrust = (TextView) getActivity().findViewById(R.id.personal_trust);
        mAccompany = (TextView) getActivity().findViewById(
                R.id.personal_accompany);
        mThrough = (TextView) getActivity().findViewById(R.id.personal_through);
        mPhone_image = (ImageView) getActivity().findViewById(
                R.id.personal_photo);
        mCorporation = (RelativeLayout) getActivity().findViewById(
                R.id.personal_item_corporation);
        mCorpText = (TextView) getActivity().findViewById(
                R.id.corporation_verify);
        mNewTip = (ImageView) getActivity().findViewById(R.id.personal_item_coupon_new);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The view is redrawn first, then the login states are compared. If onCreate saw a
        // logged-out user who has since logged in, isLastLogin is false and the profile is
        // fetched. Updating isLastLogin afterwards stops repeat fetches on later resumes until the
        // user logs out and back in.
        initView();
        if(PpApplication.getIsLogin(mContext) && !isLastLogin){
            getUserInfo();
        }
        isLastLogin = PpApplication.getIsLogin(mContext);
        // Only the value 1 shows the badge; any other value hides it. INVISIBLE keeps the badge's
        // layout space.
        if(1 == PpApplication.getIsHasNewCoupon(mContext)){
            mNewTip.setVisibility(View.VISIBLE);
        }else{
            mNewTip.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void onClick(View v) {

        Intent intent;
        // One handler serves both the page rows and the popup's buttons, so ids from both layouts
        // share this switch.
        switch (v.getId()) {
            // This is the transparent area around the popup's panel; tapping it closes the popup
            // just as cancel does.
            case R.id.share_blank:
                if (mPopWindow.isShowing()) {
                    mPopWindow.dismiss();
                }
                break;
            case R.id.share_wetchat:// 朋友
                if (mPopWindow.isShowing()) {
                    mPopWindow.dismiss();
                }
                isTimeLine = false;
                shareToWeixin();
                break;
            case R.id.share_wetchat_timeline:// 朋友圈
                if (mPopWindow.isShowing()) {
                    mPopWindow.dismiss();
                }
                isTimeLine = true;
                shareToWeixin();

                break;
            case R.id.share_more:// 更多
                if (mPopWindow.isShowing()) {
                    mPopWindow.dismiss();
                }
                // The share goes to any app that accepts plain text. The subject is the app name
                // and the text is the welcome string followed by the share page URL. createChooser
                // always shows the picker, even when a default app is set.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources()
                        .getString(R.string.app_name));
                intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(
                        R.string.share_welcome_app) + "http://www.coachapp.example/static/common/html/share.html");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                intent = Intent.createChooser(intent, "PP大巴");
                startActivity(intent);
                break;
            case R.id.share_cancel:
                if (mPopWindow.isShowing()) {
                    mPopWindow.dismiss();
                }
                break;
            // When logged out, the avatar opens login; when logged in, it opens the profile
            // editor. The phone text below only opens login and does nothing once the user is
            // logged in.
            case R.id.personal_photo: {
                if (!PpApplication.getIsLogin(mContext)) {
                    intent = new Intent();
                    intent.setClass(mContext, LoginActivity.class);
                    startActivity(intent);
                } else {
                    intent = new Intent();
                    intent.setClass(mContext, EditActivity.class);
                    startActivity(intent);
                }
                break;
            }
            case R.id.personal_phone: {
                if (!PpApplication.getIsLogin(mContext)) {
                    intent = new Intent();
                    intent.setClass(mContext, LoginActivity.class);
                    startActivity(intent);
                }
                break;
            }
            // Both the row and its label lead here. A logged-out user gets a toast, an already
            // verified user is told so, and anyone else opens verification with type 1.
            case R.id.personal_item_corporation:
            case R.id.corporation_verify:
                if (!PpApplication.getIsLogin(mContext)) {
                    ToastUtil.showMessage(mContext,
                            "请先登录才能进行企业客户认证");
                } else {
                    if (PpApplication.getIsCorp(mContext))// 已经认证
                    {
                        ToastUtil.showMessage(mContext, "您已验证通过");
                    } else {
                        intent = new Intent();
                        intent.setClass(mContext,
                                CorporationVerifyActivity.class);
                        intent.putExtra("type", 1);
                        startActivity(intent);
                    }
                }
                break;
            case R.id.personal_item_share: {
                // 分享
                if (!Util.isFastDoubleClick())
                    showSharePopWindow();
                // The popup is skipped when Util.isFastDoubleClick reports a repeated tap, but the
                // analytics event is sent for every tap.
                MobclickAgent.onEvent(mContext, "personal_share");
                break;
            }
            case R.id.personal_item_order: {
                // 我的订单
                if (!PpApplication.getIsLogin(mContext)) {
                    ToastUtil.showMessage(mContext,
                            "请先登录才能查看我的订单");
                } else {
                    intent = new Intent();
                    intent.setClass(mContext, MyOrderActivity.class);
                    startActivity(intent);
                }
                MobclickAgent.onEvent(mContext, "personal_order_list");
                break;
            }
            case R.id.personal_item_coupon: {
                // 代金券
                if (!PpApplication.getIsLogin(mContext)) {
                    ToastUtil.showMessage(mContext,
                            "请先登录才能查看代金券");
                } else {
                    intent = new Intent();
                    intent.setClass(mContext, MyCouponActivity.class);
                    intent.putExtra("type", 0);
                    startActivity(intent);
                }
                break;
            }
            case R.id.personal_item_score: {
                // 给个好评
                Uri uri = Uri.parse("market://details?id=com.bravelin.pp");
                // Opens the store listing for com.bravelin.pp through the market: scheme.
                Intent goMarket = new Intent(Intent.ACTION_VIEW, uri);
                goMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(goMarket);
                MobclickAgent.onEvent(mContext, "personal_give_score");
                break;
            }

            case R.id.personal_item_question: {
                // 常见问题
                intent = new Intent();
                intent.setClass(mContext, WebViewActivity.class);
                intent.putExtra("url", "http://www.coachapp.example/static/common/html/question.html");
                startActivity(intent);
                MobclickAgent.onEvent(mContext, "personal_question");
                break;
            }
            case R.id.personal_item_feedback: {
                // 意见反馈
                intent = new Intent();
                intent.setClass(mContext, SuggestActivity.class);
                startActivity(intent);
                MobclickAgent.onEvent(mContext, "personal_suggest");
                break;
            }
            case R.id.personal_item_setting: {
                // 设置
                intent = new Intent();
                intent.setClass(mContext, SettingActivity.class);
                startActivity(intent);

                break;
            }

        }

    }

    private void showSharePopWindow() {

        // The popup layout is inflated fresh with no parent each time. Its buttons share onClick
        // with the page, which is why onClick handles the share_* ids.
        View view_pop = ((LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.common_share_dialog, null);

        ImageView image_chat = (ImageView) view_pop
                .findViewById(R.id.share_wetchat);
        ImageView image_timeLine = (ImageView) view_pop
                .findViewById(R.id.share_wetchat_timeline);
        ImageView image_more = (ImageView) view_pop.findViewById(R.id.share_more);

        TextView pop_cancel = (TextView) view_pop.findViewById(R.id.share_cancel);

        TextView pop_blank = (TextView) view_pop.findViewById(R.id.share_blank);
        // 微信分享
        image_chat.setOnClickListener(this);
        image_timeLine.setOnClickListener(this);
        // 更多分享
        image_more.setOnClickListener(this);
        pop_cancel.setOnClickListener(this);
        pop_blank.setOnClickListener(this);

        // The popup is full-screen, focusable and outside-touchable. Focus lets it take key events
        // such as back, and the transparent ColorDrawable keeps the area outside the panel
        // see-through.
        mPopWindow = new PopupWindow(getActivity());
        mPopWindow.setContentView(view_pop);
        mPopWindow.setFocusable(true);
        mPopWindow.setOutsideTouchable(true);
        mPopWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        mPopWindow.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        ColorDrawable dw = new ColorDrawable(getResources().getColor(R.color.transparent));
        mPopWindow.setBackgroundDrawable(dw);
        if (mPopWindow.isShowing())
            mPopWindow.dismiss();
        else {
            // mPhone_image only supplies the window token. With match-parent size and BOTTOM
            // gravity, the popup covers the screen.
            mPopWindow.showAtLocation(mPhone_image, Gravity.BOTTOM, 0, 0);
            mPopWindow.update();
        }

    }

    /**
     * 微信分享
     */
    private void shareToWeixin() {
        // 判断是否安装了微信app
        if (!Util.checkIsInstalledApk(mContext,
                "com.tencent.mm")) {
            // If the WeChat package is not installed, only a long toast is shown and no SDK object
            // is created.
            ToastUtil.showMessage(
                    mContext,
                    getResources().getString(R.string.share_wx_no_app),
                    Toast.LENGTH_LONG);

        } else {
            // Created once and kept in mWeixinApi. The true argument asks the SDK to check the app
            // signature.
            if (null == mWeixinApi) {
                mWeixinApi = WXAPIFactory.createWXAPI(mContext,
                        "YOUR_WX_APP_ID", true);
            }

            // If the installed WeChat is too old for the SDK API, the user gets a version toast
            // instead of a share.
            if (!mWeixinApi.isWXAppSupportAPI()) {
                ToastUtil.showMessage(
						mContext,
						getResources().getString(R.string.share_wx_low_version),
						Toast.LENGTH_LONG);
            } else {
                // 将该应用注册到微信
                mWeixinApi.registerApp("YOUR_WX_APP_ID");
                // 开始分享

                Bitmap temp = getWXShareBmp();

                String url = "http://www.coachapp.example/static/common/html/share.html";

                // The bundled share icon is decoded on every share. If decoding gives null, a
                // text-only share is sent instead of the one with picture, link, text and title.
                if(temp != null) {

                    ShareUtil.sharePicWithText2Weixin(isTimeLine,
                            mWeixinApi, temp, url, getResources().getString(R.string.share_welcome_app), getResources().getString(R.string.app_name));

                } else {
                    ShareUtil.shareText2Weixin(isTimeLine, mWeixinApi, getResources().getString(R.string.share_welcome_app));
                }
            }
        }
    }

    private Bitmap getWXShareBmp() {
        // decodeResource returns null when the resource cannot be decoded, and shareToWeixin
        // handles that case.
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.common_share_icon);
        return bmp;
    }


    /**
     * 获取个人信息
     */
    private void getUserInfo() {

        // The params are empty, so the request carries only the account info URL.
        RequestParams params = new RequestParams();
        String url = UrlConstants.DabaAccount.DABA_GET_INFO;


        // The callback runs asynchronously, so its view updates can happen well after getUserInfo
        // returns. Both branches decode the body as GB2312.
        DabaHttpClient.getUserInfo(mContext, url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int httpStatusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {

                // On failure the body is only logged, and only when it is present; no preferences
                // or views change.
                if (responseBody != null) {
                    String data;
                    try {
                        data = new String(responseBody, "GB2312");
                        DabaLog.d("daba_account", "onFailure+data+" + data);

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {

                try {
                    String data = new String(responseBody, "GB2312");
                    DabaLog.d("daba_account", "onSuccess+data+" + data);
                    UserInfoParser parser = new UserInfoParser();
                    User user;
                    user = parser.parse(data);
                    // errno 0 means the parser accepted the response. Only then, and only with a
                    // non-null user, are the five fields written to shared preferences under
                    // corpId, userUrl, isCorp, shareWxUrl and newestCouponId.
                    if (parser.getErrno() == 0) {
                        if (user != null) {
                            MySharePref.getMySharedPreferences(mContext)
                                    .setValue("corpId", user.corpId);
                            MySharePref.getMySharedPreferences(mContext)
                                    .setValue("userUrl",
                                            user.avatar);
                            MySharePref.getMySharedPreferences(mContext)
                                    .setbooleanValue("isCorp", user.isCorp);
                            MySharePref.getMySharedPreferences(mContext)
                                    .setValue("shareWxUrl",
                                            user.shareUrlForWx);
                            MySharePref.getMySharedPreferences(mContext)
                                    .setIntValue("newestCouponId",user.newestCouponId);

                            // After the writes, the label and avatar are set from PpApplication's
                            // getters, the same way initView sets them.
                            if (PpApplication.getIsCorp(mContext))// 已经认证
                                mCorpText.setText("已认证");
                            else
                                mCorpText.setText("+验证");

                            ImageLoader.getInstance().displayImage(
                                    PpApplication.getAvatar(mContext),
                                    mPhone_image, ImageLoadConfigFactory.PERSONAL_AVATAR);
                        }
                    } else {
                        // A nonzero errno is logged with the raw response, and stored data stays
                        // as it was.
                        DabaLog.d("daba_account", "个人信息请求fail+"+data);
                    }

                } catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		});

    }

}
