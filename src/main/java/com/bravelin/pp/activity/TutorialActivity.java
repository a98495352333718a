/*
 * Shows three full-screen tutorial pages side by side in a HorizontalScroller. Each page's image
 * is looked up by name at run time from drawable resources named with a fixed prefix and the page
 * index. The last page shows a button to MainActivity. Both that button and the back key start
 * MainActivity and finish this activity.
 */
package com.bravelin.pp.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bravelin.pp.R;
import com.bravelin.pp.view.HorizontalScroller;

/**
 * 教程页【3张图片】
 */
public class TutorialActivity extends BaseActivity {

	/**
	 * Images are expected as drawables named with this prefix plus 0 to TUTORIAL_IMAGE_COUNT - 1.
	 */
	private static final String TOURIAL_IMAGE_NAME = "teacher_";//图片文件命名前缀
    private static final String RESOURES_DRAWABLE = "drawable";
    /**
     * Sets both how many pages are inflated and which one gets the button.
     */
    private static final int TUTORIAL_IMAGE_COUNT = 3;
    
	private HorizontalScroller mGallery = null;
	private Context mContext;
	private LayoutInflater mLayoutInflater;
	public static boolean isFirst;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFormat(PixelFormat.TRANSPARENT);
        setContentView(R.layout.tutorial);
        mContext = this;
        mGallery = (HorizontalScroller) findViewById(R.id.view_group_id);
        mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        addView();
   }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// After leaving for MainActivity, the key is still passed to super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			intent2Main();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void addView(){
		//通过资源Id号相应的图片加入gallery
		for(int i = 0;i < TUTORIAL_IMAGE_COUNT;i++){
			// Each page fills the scroller so that one image covers the screen.
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.FILL_PARENT);
			FrameLayout layout = (FrameLayout) mLayoutInflater.inflate(R.layout.tutorial_gallery, null);
			layout.setLayoutParams(lp);
			ImageView iv = (ImageView) layout.findViewById(R.id.ImageView_content);
			// Resolves the drawable by name, so renaming or removing an image breaks this lookup
			// at run time, not at compile time.
			iv.setImageResource(mContext.getResources().getIdentifier(TOURIAL_IMAGE_NAME + i, RESOURES_DRAWABLE, mContext.getPackageName()));
			// Only the final page gets a visible button, which leaves the tutorial.
			if(i==(TUTORIAL_IMAGE_COUNT-1)){
				Button button = (Button)layout.findViewById(R.id.gallery_button);
				button.setVisibility(View.VISIBLE);
				button.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						intent2Main();
						
					}
				});
			}
			mGallery.addView(layout);
      }
	}
	
	private void intent2Main(){
		Intent mainIntent = new Intent(TutorialActivity.this,MainActivity.class);							
		startActivity(mainIntent);							
		// Finishes the activity so the tutorial is not kept behind MainActivity.
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
}
