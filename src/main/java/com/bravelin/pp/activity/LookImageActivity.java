/*
 * Shows a single image whose URL arrives in the imageUrl intent extra, with a loading overlay
 * while the image loader fetches it. The loader listener hides the overlay on success, failure or
 * cancellation, and shows a toast on failure. When the loaded image is narrower than the screen,
 * it is stretched to the full screen width with its aspect ratio kept and centred vertically.
 * Otherwise it is left as the loader displayed it.
 */
package com.bravelin.pp.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravelin.pp.R;
import com.bravelin.pp.common.DabaLog;
import com.bravelin.pp.image.ImageLoadConfigFactory;
import com.bravelin.pp.util.BitmapUtil;
import com.bravelin.pp.util.DensityUtil;
import com.bravelin.pp.util.ToastUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class LookImageActivity extends BaseActivity implements View.OnClickListener{
	
	private TextView mTitle;
	private ImageView mBack;
	private ImageView mImageView;
	private RelativeLayout mLoading;
	
	/**
	 * Replaced in initView by the imageUrl extra and then handed to the loader together with the
	 * POINT_IMAGE options.
	 */
	private String mImageUrl = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_look_image);
		findViewById();
		initEvent();
		initView();
	}

	private void initEvent() {
		mBack.setOnClickListener(this);
	}
	
	private void initView(){
		mBack.setVisibility(View.VISIBLE);
		mTitle.setText(getResources().getString(R.string.text_look_image));
		mImageUrl = getIntent().getStringExtra("imageUrl");
		ImageLoader.getInstance().displayImage(mImageUrl, mImageView, ImageLoadConfigFactory.POINT_IMAGE, new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				mLoading.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				mLoading.setVisibility(View.GONE);
				ToastUtil.showMessage(mContext,"图片加载失败");
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				mLoading.setVisibility(View.GONE);
				Drawable drawble =new BitmapDrawable(getResources(),loadedImage);
				int width = DensityUtil.getInstance(mContext).getWidth();
				// Only upscales: an image at least as wide as the screen keeps the layout and
				// drawable the loader gave it.
				if(width > drawble.getIntrinsicWidth()){
					Drawable newDrawable = null;
					// scale the height with the same ratio as the width
					int height = width * drawble.getIntrinsicHeight() / drawble.getIntrinsicWidth();
					DabaLog.d("daba_line", "width+" + width + ",drawableW+" + drawble.getIntrinsicWidth() + ",drawableH+" +drawble.getIntrinsicHeight());
					// Clears the loader's drawable before the view is resized and given the scaled
					// bitmap.
					mImageView.setImageResource(0);
					// Multiplying before dividing keeps integer precision. A 1080-pixel screen and
					// a 540x400 image give a height of 1080*400/540 = 800, so the view becomes
					// 1080x800.
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width,height);
					// These new params replace the view's earlier ones, so vertical centring has
					// to be added here.
					params.addRule(RelativeLayout.CENTER_VERTICAL);
					mImageView.setLayoutParams(params);
					newDrawable = BitmapUtil.scaleBitmap(loadedImage,width,height);
					mImageView.setImageDrawable(newDrawable);
				}
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				mLoading.setVisibility(View.GONE);
			}
		});
	}

	private void findViewById() {
		mTitle = (TextView) findViewById(R.id.text_title);
		mBack = (ImageView) findViewById(R.id.button_bar_left);
		mImageView = (ImageView) findViewById(R.id.image_look);
		mLoading = (RelativeLayout) findViewById(R.id.loading_layout);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.button_bar_left:
			onBackPressed();
			break;
		}
	}

}
