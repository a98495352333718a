/*
 * A themed alert dialog assembled through a nested Builder: the Builder fills a BuilderParams
 * holder, create() hands that holder to a new dialog, and onCreate reads it to inflate and
 * configure the layout. If a custom view was given, it becomes the whole content and no other
 * setting from the holder is applied; otherwise title, message, icon, list and up to three buttons
 * are shown or hidden according to which values are set. Every button and list click dismisses the
 * dialog before calling its listener.
 */
package com.bravelin.pp.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bravelin.pp.R;

import java.util.Arrays;
import java.util.List;

/**
 * 对话框样式控件
 * 
 */
public class DabaAlertDialog extends Dialog implements View.OnClickListener {

	public DabaAlertDialog(Context context) {
		super(context, R.style.Dialog_No_Board);
	}

	/**
	 * A theme of zero or below falls back to the default no-border style, which is what happens
	 * when Builder(Context) leaves mTheme at 0.
	 */
	private DabaAlertDialog(Context context, int theme)
	{
		super(context, theme<=0?R.style.Dialog_No_Board:theme);
	}

	private void setBuilderParams(BuilderParams p)
	{
		mParams = p;
	}
	
	public TextView getMessageTextView()
	{
		return tvMessage;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// mParams is only set through Builder.create(); a dialog made with the public constructor
		// skips all configuration here.
		if (mParams != null)
		{
			if (mParams.mView != null)
			{
				setContentView(mParams.mView);
			}
			else
			{
				setContentView(R.layout.daba_alert_dialog);
				// The same flag controls both back-key cancelling and cancelling on an outside
				// touch.
				setCancelable(mParams.mCancelable);
				setCanceledOnTouchOutside(mParams.mCancelable);
				setOnCancelListener(mParams.mOnCancelListener);
				setOnDismissListener(mParams.mOnDismissListener);
				
				// Records whether title, message or icon is shown; the header container is hidden
				// when none of them is.
				boolean headerVisible = false;
				
				tvTitle = (TextView) findViewById(R.id.dialog_title);
				if (!TextUtils.isEmpty(mParams.mTitle))
				{
					tvTitle.setText(mParams.mTitle);
					headerVisible = true;
				}
				else
				{
					tvTitle.setVisibility(View.GONE);
				}
				
				tvMessage = (TextView) findViewById(R.id.dialog_message);
				if (!TextUtils.isEmpty( mParams.mMessage ))
				{
					if(!TextUtils.isEmpty( mParams.mTitle ))
					{
						tvMessage.setText(mParams.mMessage);
					}
					else
					{
						// 没有标题时，消息显示在标题位置
						tvTitle.setText(mParams.mMessage);
						// The title view may have been set GONE just above when there is no title,
						// so it is made visible again to hold the message.
						tvTitle.setVisibility(View.VISIBLE);
						tvMessage.setVisibility(View.GONE);
					}
					headerVisible = true;
				}
				else
				{
					tvMessage.setVisibility(View.GONE);
				}
				
				ImageView imageView = (ImageView) findViewById(R.id.icon);
				// Icon resource ids must be positive; the default of -1 leaves the icon hidden.
				if (mParams.mResId > 0)
				{
					imageView.setImageResource(mParams.mResId);
					headerVisible = true;
				}
				else
				{
					imageView.setVisibility(View.GONE);
				}
				
				View headerView = findViewById(R.id.header);
				headerView.setVisibility(headerVisible?View.VISIBLE:View.GONE);
				
				ListView listView = (ListView) findViewById(R.id.list);
				
				// A non-empty item list builds its own adapter, replacing any adapter passed to
				// setAdapter.
				if (mParams.mItems != null && mParams.mItems.size() > 0)
				{
					mParams.mAdapter = new DabaAlertAdapter(mParams.mContext,mParams.mItems);
				}
				
				if (mParams.mAdapter != null)
				{	
					listView.setDivider(null);
					listView.setAdapter(mParams.mAdapter);
					
					if (mParams != null && mParams.mOnClickListener != null)
					{
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								// Dismisses first, then reports the tapped row position as the
								// which argument.
								dismiss();						
								mParams.mOnClickListener.onClick(DabaAlertDialog.this, position);
							}
							
						});
					}
				}
				else
				{
					listView.setVisibility(View.GONE);
				}
				
				Button btnPositive = (Button) findViewById(R.id.button);
				// A button appears only when its text is non-empty; a listener given with empty
				// text is never attached.
				if(!TextUtils.isEmpty(mParams.mPositiveButtonText))
				{
					btnPositive.setText(mParams.mPositiveButtonText);
					btnPositive.setOnClickListener(this);
				}
				else
				{
					btnPositive.setVisibility(View.GONE);
					// The separator with the matching number is hidden along with its button.
					findViewById(R.id.separator1).setVisibility(View.GONE);
				}
				
				Button btnNeutral= (Button) findViewById(R.id.button1);
				if(!TextUtils.isEmpty(mParams.mNeutralButtonText))
				{
					btnNeutral.setText(mParams.mNeutralButtonText);
					btnNeutral.setOnClickListener(this);
				}
				else
				{
					btnNeutral.setVisibility(View.GONE);
					findViewById(R.id.separator2).setVisibility(View.GONE);
				}
				
				Button btnNegative= (Button) findViewById(R.id.button2);
				if(!TextUtils.isEmpty(mParams.mNegtiveButtonText))
				{
					btnNegative.setText(mParams.mNegtiveButtonText);
					btnNegative.setOnClickListener(this);
				}
				else
				{
					btnNegative.setVisibility(View.GONE);
					findViewById(R.id.separator3).setVisibility(View.GONE);
				}
				
				
			
			}
		}
	}

	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v) {
		// Each button reports a fixed which value after dismissing: 0 for positive, 1 for neutral,
		// 2 for negative.
		switch (v.getId()) {
		case R.id.button: {
			dismiss();
			if (mParams != null && mParams.mPositiveClickListener != null)
			{
				mParams.mPositiveClickListener.onClick(this, 0);
			}
		}
			break;
			
		case R.id.button1: {
			dismiss();
			if (mParams != null && mParams.mNeutralClickListener != null)
			{
				mParams.mNeutralClickListener.onClick(this, 1);
			}
		}
		break;
		
		case R.id.button2: {
			dismiss();
			if (mParams != null && mParams.mNegtiveClickListener != null)
			{
				mParams.mNegtiveClickListener.onClick(this, 2);
			}
		}
		break;

		default:
			break;
		}
	}
	
	@Override
	public void setTitle(CharSequence title) {
		// A null or empty title leaves the inflated title view unchanged; tvTitle is null until
		// onCreate has run, so before then only the base Dialog title is set.
		if (tvTitle != null && ! TextUtils.isEmpty(title) )
		{
			tvTitle.setText(title);
		}
		super.setTitle(title);
	}
	
	@Override
	public void setTitle(int titleId) {
		if (tvTitle != null)
		{
			tvTitle.setText(titleId);
		}
		super.setTitle(titleId);
	}
	
	private TextView tvTitle;
	private TextView tvMessage;

	private BuilderParams mParams;
	
	/**
	 * One holder object is shared by the Builder and the dialog, and the dialog reads it only in
	 * onCreate, so Builder changes made after create() but before the first show still take
	 * effect.
	 */
	private static class BuilderParams
	{	
		public BuilderParams(Context context) {
			mContext = context;
		}
		
		public boolean mCancelable;
		public String mTitle;
		public String mMessage;
		public List<String> mItems;
		public ListAdapter mAdapter;
		public View mView;
		public int mResId = -1;
		public DialogInterface.OnClickListener mOnClickListener;

		public String mPositiveButtonText = null;
		public DialogInterface.OnClickListener mPositiveClickListener = null;
		
		public String mNegtiveButtonText = null;
		public DialogInterface.OnClickListener mNegtiveClickListener = null;
		
		public String mNeutralButtonText = null;
		public DialogInterface.OnClickListener mNeutralClickListener = null;
		
		public DialogInterface.OnCancelListener mOnCancelListener;
		public DialogInterface.OnDismissListener mOnDismissListener;
		public Context mContext;
	}
	
	/**
	 * Every setter writes into one BuilderParams and returns this, so calls can be chained in any
	 * order before create() or show().
	 */
	public static class Builder
	{ 
		BuilderParams mParams;
		int mTheme;
		public Builder(Context context)
		{
			mParams = new BuilderParams(context);
			// Dialogs are cancelable unless setCancelable(false) is called.
			setCancelable(true);
		}
		
		public Builder(Context context, int theme)
		{
			this(context);
			mTheme = theme;
		}
		
		public Builder setIcon(int resId)
		{
			mParams.mResId = resId;
			return this;
		}
		
		public Builder setTitle(String title)
		{
			mParams.mTitle = title;
			return this;
		}
	
		public Builder setTitle(int titleId)
		{
			mParams.mTitle = mParams.mContext.getString(titleId);
			return this;
		}
				
		public Builder setMessage(String message)
		{
			mParams.mMessage = message;
			return this;
		}
		
		public Builder setMessage(int resId)
		{
			mParams.mMessage = mParams.mContext.getString(resId);
			return this;
		}
		
		public Builder setView(View view)
		{
			mParams.mView = view;
			return this;
		}
		
		public Builder setItems(String[] items, DialogInterface.OnClickListener onClickListener)
		{
			// Arrays.asList wraps the caller's array, so later changes to that array show in the
			// list.
			mParams.mItems = Arrays.asList(items);
			mParams.mOnClickListener = onClickListener;
			return this;
		}
		
		public Builder setItems(int itemsId, DialogInterface.OnClickListener onClickListener)
		{
			mParams.mItems = Arrays.asList(mParams.mContext.getResources().getStringArray(itemsId));
			mParams.mOnClickListener = onClickListener;
			return this;
		}
		
		/**
		 * Items set through setItems take precedence over this adapter in onCreate, whichever of
		 * the two was called last.
		 */
		public Builder setAdapter(ListAdapter adapter,  DialogInterface.OnClickListener onClickListener)
		{
			mParams.mAdapter = adapter;
			mParams.mOnClickListener = onClickListener;
			return this;
		}
		
		public Builder setCancelable(boolean cancelable)
		{
			mParams.mCancelable = cancelable;
			return this;
		}
		
		public Builder setPositiveButton(String text, DialogInterface.OnClickListener onClickListener)
		{
			mParams.mPositiveButtonText = text;
			mParams.mPositiveClickListener = onClickListener;
			return this;
		}
		
		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener onClickListener)
		{
			mParams.mPositiveButtonText = mParams.mContext.getString(textId);
			mParams.mPositiveClickListener = onClickListener;
			return this;
		}
		
		public Builder setNeutralButton(int textId, DialogInterface.OnClickListener onClickListener)
		{
			mParams.mNeutralButtonText = mParams.mContext.getString(textId);
			mParams.mNeutralClickListener = onClickListener;
			return this;
		}
		
		public Builder setNeutralButton(String text, DialogInterface.OnClickListener onClickListener)
		{
			mParams.mNeutralButtonText = text;
			mParams.mNeutralClickListener = onClickListener;
			return this;
		}
		
		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener onClickListener)
		{
			mParams.mNegtiveButtonText = mParams.mContext.getString(textId);
			mParams.mNegtiveClickListener = onClickListener;
			return this;
		}
		
		public Builder setNegativeButton(String text, DialogInterface.OnClickListener onClickListener)
		{
			mParams.mNegtiveButtonText = text;
			mParams.mNegtiveClickListener = onClickListener;
			return this;
		}
		
		public Builder setOnDismissListener(DialogInterface.OnDismissListener listener)
		{
			mParams.mOnDismissListener = listener;
			return this;
		}
		
		public DabaAlertDialog create()
		{
			DabaAlertDialog dialog = new DabaAlertDialog(mParams.mContext, mTheme);
			dialog.setBuilderParams(mParams);
			return dialog;
		}
		
		public DabaAlertDialog show()
		{
			// Showing the dialog is what runs onCreate, so the layout is built from the params at
			// this point.
			DabaAlertDialog dialog = create();
			dialog.show();
			return dialog;
		}
	}
	
	/**
	 * Adapter for setItems lists: one text row per string, with the row's TextView cached in the
	 * view tag for reuse.
	 */
	private static class DabaAlertAdapter extends BaseAdapter
	{
		private List<String> mItems;
		private LayoutInflater mInflater;
		
		public DabaAlertAdapter(Context context, List<String> items) {
			mItems = items;
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return mItems != null ? mItems.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Positions at or beyond the count return null instead of throwing.
			return mItems != null && position < getCount() ? mItems.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; the item click listener goes by position only.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView item_content;
			
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.daba_alert_dialog_item, null);		
				item_content = (TextView) convertView.findViewById(R.id.item_content);
				// The TextView is stored as the tag so that recycled rows skip the findViewById
				// lookup.
				convertView.setTag(item_content);
			}
			else
			{
				item_content = (TextView) convertView.getTag();
			}
			
			item_content.setText(mItems.get(position));		
			return convertView;
		}
		
	}
}
