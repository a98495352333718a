/*
 * Lets the signed-in user see a masked account id and the avatar, replace the avatar, or open the
 * password screen. A new avatar runs through a chain of results in onActivityResult. First comes a
 * camera capture or gallery pick, then a square crop, then the cropped bitmap is saved under the
 * external-storage image folder and uploaded as a multipart file. On success the returned URL is
 * stored in shared preferences under "userUrl". onCreate must look views up before initEvent and
 * initView use them.
 */
package com.bravelin.pp.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bravelin.pp.MySharePref;
import com.bravelin.pp.PpApplication;
import com.bravelin.pp.R;
import com.bravelin.pp.common.DabaLog;
import com.bravelin.pp.image.ImageLoadConfigFactory;
import com.bravelin.pp.parser.AvatarParser;
import com.bravelin.pp.util.FileUtil;
import com.bravelin.pp.util.ToastUtil;
import com.bravelin.pp.view.DabaAlertDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.server.pp.api.DabaHttpClient;
import com.server.pp.api.UrlConstants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;

public class EditActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * The camera writes its full-size capture here; the crop result is saved separately under
	 * IMAGE_FILE_NAME_UPLOAD, and only that file is uploaded.
	 */
	private static final String IMAGE_FILE_NAME = "daba_photo.jpg";
	private static final String IMAGE_FILE_NAME_UPLOAD = "daba_photo_upload.jpg";
	/**
	 * These codes let onActivityResult tell the gallery, camera and crop results apart; they only
	 * need to differ from each other.
	 */
	private static final int IMAGE_REQUEST_CODE = 1001;
	private static final int CAMERA_REQUEST_CODE = 1000;
	private static final int CUTTING_REQUEST_CODE = 1002;

	private TextView mTitle;
	private ImageView mBack;
	private RelativeLayout mEditPhoto;
	private RelativeLayout mEditPwd;

	private ImageView mPhoto;
	private TextView mUsername;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit);
		// Must run first, since initEvent and initView dereference the fields it fills.
		findViewById();
		initEvent();
		initView();
	}

	private void initEvent() {
		mBack.setOnClickListener(this);
		mEditPhoto.setOnClickListener(this);
		mEditPwd.setOnClickListener(this);
	}

	private void initView() {
		mBack.setVisibility(View.VISIBLE);
		mTitle.setText(getResources().getString(R.string.text_edit));
		// Ids that are empty or not 11 characters long are shown unchanged; an 11-character id
		// such as 12345678901 keeps characters 0-2 and 7-10, giving 123****8901.
		if (("").equals(PpApplication.getUserId(mContext)) || PpApplication.getUserId(mContext).length() != 11) {
			mUsername.setText(PpApplication.getUserId(mContext));
		} else {
			mUsername.setText(PpApplication.getUserId(mContext).substring(0, 3) + "****"
					+ PpApplication.getUserId(mContext).substring(7, 11));
		}
		// The bundled placeholder is set first so something shows while the image loader fetches
		// the stored avatar URL asynchronously.
		mPhoto.setImageResource(R.drawable.pesonal_photo);
		ImageLoader.getInstance().displayImage(PpApplication.getAvatar(mContext), mPhoto,
				ImageLoadConfigFactory.AVATAR);
	}

	private void findViewById() {
		mTitle = (TextView) findViewById(R.id.text_title);
		mBack = (ImageView) findViewById(R.id.button_bar_left);
		mEditPhoto = (RelativeLayout) findViewById(R.id.edit_item_photo);
		mEditPwd = (RelativeLayout) findViewById(R.id.edit_item_change_pwd);
		mPhoto = (ImageView) findViewById(R.id.edit_photo);
		mUsername = (TextView) findViewById(R.id.edit_username);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.edit_item_photo:
			setHeadPhoto();
			break;
		case R.id.edit_item_change_pwd:
			Intent editPwd = new Intent();
			editPwd.setClass(mContext, EditPwdActivity.class);
			startActivity(editPwd);
			break;
		case R.id.button_bar_left:
			onBackPressed();
			break;
		}

	}

	/**
	 * Makes sure the image folder exists, then offers camera, gallery or cancel; cancel is index
	 * 2, which has no case below, so it starts nothing.
	 */
	private void setHeadPhoto() {
		// setHeadPhoto, onActivityResult and setPicToView each build this same folder string; they
		// must stay identical, or the crop step looks for the capture in the wrong place.
		final String path = Environment.getExternalStorageDirectory() + "/ppdaba/image/";
		FileUtil.newFolder(path);
		final String[] strArray = new String[] { getString(R.string.text_from_photo),
				getString(R.string.text_from_picture), getString(R.string.cancel) };
		DabaAlertDialog.Builder builder = new DabaAlertDialog.Builder(mContext);
		builder.setTitle(getString(R.string.text_set_photo));
		builder.setItems(strArray, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0: // 拍照
					Intent takeIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera is told to write to a known file instead of returning the image,
					// so onActivityResult rebuilds this path to find it.
					takeIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path, IMAGE_FILE_NAME)));
					startActivityForResult(takeIntent, CAMERA_REQUEST_CODE);
					break;
				case 1:
					String state = Environment.getExternalStorageState();
					// The gallery choice is refused with a toast when external storage is not
					// mounted.
					if (!state.equals(Environment.MEDIA_MOUNTED)) {
						ToastUtil.showMessage(mContext, getString(R.string.text_no_sdcard), Toast.LENGTH_SHORT);
						break;
					}
					Intent intentFromGallery = new Intent();
					intentFromGallery.setType("image/*"); // 设置文件类型
					intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(intentFromGallery, IMAGE_REQUEST_CODE);
					break;
				}

			}
		}).create().show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_CANCELED is handled. Camera and gallery results both feed
		// startPhotoZoom, and the crop result feeds setPicToView.
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
			case CAMERA_REQUEST_CODE:
				File temp = new File(Environment.getExternalStorageDirectory() + "/ppdaba/image/" + IMAGE_FILE_NAME);
				startPhotoZoom(Uri.fromFile(temp));
				break;
			case IMAGE_REQUEST_CODE:
				if (data == null) {
					DabaLog.d("photo", "从相册返回data为空");
				}
				try {
					startPhotoZoom(data.getData());
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				break;
			case CUTTING_REQUEST_CODE:
				if (data != null) {
					setPicToView(data);
				}
				break;
			}
		}
		// The superclass call runs for every request and result code, including cancelled ones.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Asks a crop activity for a 1:1 crop scaled to 320 by 320 pixels; return-data makes it hand
	 * the bitmap back in the result extras under "data", which setPicToView reads.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");

		intent.putExtra("crop", "true");// 可裁剪
		intent.putExtra("aspectX", 1);// 裁剪框比例
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 320);// 输出图片大小
		intent.putExtra("outputY", 320);
		intent.putExtra("return-data", true);

		startActivityForResult(intent, CUTTING_REQUEST_CODE);
	}

	/**
	 * Shows the cropped bitmap at once, writes it to the upload file and sends it, so the preview
	 * changes before the server accepts the upload.
	 */
	private void setPicToView(Intent picdata) {
		Bundle bundle = picdata.getExtras();
		// Without extras there is no bitmap, so nothing is shown or uploaded.
		if (bundle == null) {
			return;
		}
		Bitmap photo = bundle.getParcelable("data");
		mPhoto.setImageBitmap(photo);
		File path = new File(Environment.getExternalStorageDirectory() + "/ppdaba/image/");
		if (!path.exists()) {
			path.mkdirs();
		}
		File temp = new File(Environment.getExternalStorageDirectory() + "/ppdaba/image/" + IMAGE_FILE_NAME_UPLOAD);
		FileUtil.saveBitmapFile(photo, temp);// 保存图片

		uploadPhoto(temp);
	}

	/**
	 * A FileNotFoundException from adding the "file" part is only logged, and the request is still
	 * sent after it.
	 */
	private void uploadPhoto(File file) {
		RequestParams params = new RequestParams();
		try {
			params.put("file", file);
		} catch (FileNotFoundException e) {
			DabaLog.d("photo", "找不到file文件" + e.getMessage());
			e.printStackTrace();
		}
		DabaHttpClient.uploadPhoto(mContext, UrlConstants.DabaPersonal.DABA_UPLOAD_PHOTO, params,
				new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					String data = new String(responseBody, "GB2312");
					DabaLog.d("daba_account", "onSuccess+data+" + data);

					AvatarParser parser = new AvatarParser();
					String url = parser.parse(data);
					// A nonzero errno shows the server's message; zero means success, and the
					// parsed URL is stored as the new avatar.
					if (0 != parser.getErrno()) {
						ToastUtil.showMessage(mContext, parser.getErrorMsg());
					} else {
						ToastUtil.showMessage(mContext, "头像上传成功");
						MySharePref.getMySharedPreferences(mContext).setValue("userUrl", url);
						DabaLog.d("daba_account", "新头像+url+" + PpApplication.getAvatar(mContext));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				// Failures are only logged; the user gets no message, and the preview keeps the
				// new bitmap.
				if (responseBody != null) {
					try {
						String data = new String(responseBody, "GB2312");
						DabaLog.d("daba_account", "onFailure+data+" + data);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}

		});
	}
}
