/*
 * Shows text toasts on the main thread through a shared Handler and keeps one static Toast, so
 * each new message cancels the previous one instead of queueing behind it. Resource-id overloads
 * resolve the string and pass on to the String variant, and one of them also throttles calls by a
 * minimum gap. A separate method shows an icon-and-text toast from an inflated layout without
 * touching the shared Toast.
 */
package com.bravelin.pp.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravelin.pp.R;

/**
 * Toast提示控件
 * 
 */
public class ToastUtil {
	private static Toast mToast;
	/**
	 * Bound to the main looper, so showMessage may be called from any thread; the toast work runs
	 * later on the UI thread.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper()); 
	/**
	 * Time of the last throttled show, shared by every caller of the gap overload.
	 */
	private static long mLastShowTime = 0;
	
	public static void showMessage(final Context act, String msg)
	{
		// Passes the application context on, so the posted Runnable and mToast refer to it rather
		// than to the caller's context.
		showMessage(act.getApplicationContext(), msg, Toast.LENGTH_SHORT);
	}
	
	public static void showMessage(final Context act, final int msg)
	{
		showMessage(act, msg, Toast.LENGTH_SHORT);
	}
	
	public static void showMessage(final Context act, final String msg, final int len) { 
	    handler.post(new Runnable() { 
	        public void run() { 
	            if (mToast != null) {
	                mToast.cancel();
                }
	            
	            if(act != null) {
	                try {
	                    mToast = createToast(act, msg, len);
	                    mToast.show();
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
                }
	            
	            
	        } 
	    }); 
	} 
	
	public static void showMessage(final Context act, final int msg, final int len)
	{
		showMessage(act, act.getString(msg), len);
	}

	/**
	 * Drops the call unless more than gap ms have passed since the last throttled show; for
	 * example, with gap 2000 and a show at t=1000, calls up to t=3000 are ignored and one at
	 * t=3001 is shown.
	 */
	public static void showMessage(final Context act, final int msg, final int len, final int gap)
	{
		if (System.currentTimeMillis() - mLastShowTime > gap)
		{
			showMessage(act, act.getString(msg), len);
			mLastShowTime = System.currentTimeMillis();
		}
	}

	@SuppressLint("ShowToast")
    private static Toast createToast(Context ctx, String msg, int len)
	{
		TextView toastView = new TextView(ctx);
		int hgap = (int)DensityUtil.dpConverToPx(ctx, 16.0F);
		int vgap = (int)DensityUtil.dpConverToPx(ctx, 6.0F);
		toastView.setPadding(hgap, vgap, hgap, vgap);
		toastView.setTextSize(15.0F);
		toastView.setBackgroundColor(ctx.getResources().getColor(R.color.translucence));
		toastView.setTextColor(ctx.getResources().getColor(R.color.white));
		toastView.setText(msg);
		
		Toast toast = new Toast(ctx);
		toast.setView(toastView);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		return toast;
	}
	 /** 
     * 短时间浮动提示
     * 
     * @param ctx
     * @param message 提示内容
     * @param drawres 图标资源
     */
    public static void showShortTipToast(Activity ctx, String message, int drawres)
    {
    	View mToastRoot = ctx.getLayoutInflater().inflate(R.layout.toast, null);
    	TextView msgtv = (TextView) mToastRoot.findViewById(R.id.tv_toast_tip);
    	msgtv.setText(message);
		ImageView msgiv = (ImageView)mToastRoot.findViewById(R.id.iv_toast); 
		msgiv.setImageResource(drawres);
    	Toast mShortToast = new Toast(ctx);    	
    	mShortToast.setGravity(Gravity.CENTER, 0, 0);
    	mShortToast.setView(mToastRoot);
    	mShortToast.show();
    }
}
