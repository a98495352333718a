/*
 * Drives the account screens end to end against the test server: sign-in, registration, password
 * reset and change, logout, corporate verification, avatar upload, feedback and the update
 * download. Each test reaches its screen as a user would, starting from the personal tab of
 * MainActivity. It clicks a view, then builds the next activity from the intent that click
 * started. Results are read back from toasts, preferences and server state. Tests needing a
 * signed-in user call login first, which writes the preferences before any screen starts.
 */
package com.bravelin.pp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.bravelin.pp.activity.*;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class AccountTest extends AppCase {
	/**
	 * The same preference store that login writes to.
	 */
	private static MySharePref pref() {
		return MySharePref.getMySharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** MainActivity on the personal tab; no update check due. */
	private static MainActivity personal() {
		// The settings test relies on this when it asserts that no dialog exists before its click.
		pref().setLongValue("last_check_time", System.currentTimeMillis());
		MainActivity main = start(MainActivity.class, null);
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
		// Tab 3 is the personal tab; the wait runs the looper until its setting row can be found.
		waitUntil(() -> main.findViewById(R.id.personal_item_setting) != null);
		return main;
	}

	private static Class<?> nextClass(Activity a) {
		Intent i = next(a);
		// Null when nothing was started; each call consumes one started intent.
		return i == null ? null : classOf(i);
	}

	private static Class<?> classOf(Intent i) {
		try {
			// The checked exception is rethrown unchecked, so callers need no throws clause.
			return Class.forName(i.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Clicks the view and starts the screen it asked for. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T open(Activity from, int id) {
		from.findViewById(id).performClick();
		// The click must start an explicit intent, since classOf reads its component. The same
		// intent builds the new activity, so its extras arrive.
		Intent i = next(from);
		return (T) Robolectric.buildActivity((Class<T>) classOf(i), i).setup().get();
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	private static void clickFor(Activity a, int id, String toast) {
		a.findViewById(id).performClick();
		// Waits up to AppCase's 10 s for the latest toast to read exactly the given text.
		waitUntil(() -> toast.equals(toast()));
	}

	@Test
	public void personalTabLoggedOutAsksForLogin() {
		MainActivity main = personal();
		assertEquals("登录/注册", text(main, R.id.personal_phone));
		assertEquals("+验证", text(main, R.id.corporation_verify));
		clickFor(main, R.id.personal_item_order, "请先登录才能查看我的订单");
		clickFor(main, R.id.personal_item_coupon, "请先登录才能查看代金券");
		clickFor(main, R.id.personal_item_corporation, "请先登录才能进行企业客户认证");
		// None of the three rows may have started a screen; they only toast.
		assertNull(next(main));
		main.findViewById(R.id.personal_photo).performClick();
		assertEquals(LoginActivity.class, nextClass(main));
	}

	@Test
	public void personalTabLoggedInShowsUserAndOpensRows() throws Exception {
		// Signed in before MainActivity starts, so the tab shows the stored login.
		login("13800000001", "123456");
		MainActivity main = personal();
		assertEquals("138****0001", text(main, R.id.personal_phone));
		// Loaded over HTTP, hence the wait; the phone shown is masked.
		waitUntil(() -> "已认证".equals(text(main, R.id.corporation_verify)));
		ImageView photo = main.findViewById(R.id.personal_photo);
		// Waits for the fetched avatar, recognised by its 120 px width.
		waitUntil(() -> photo.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 120);
		int[] rows = {R.id.personal_item_order, R.id.personal_item_coupon, R.id.personal_item_question,
				R.id.personal_item_feedback, R.id.personal_item_setting, R.id.personal_photo};
		Class<?>[] screens = {MyOrderActivity.class, MyCouponActivity.class, WebViewActivity.class,
				SuggestActivity.class, SettingActivity.class, EditActivity.class};
		// Rows and screens pair by index, and nextClass consumes each intent, so every click is
		// checked on its own.
		for (int i = 0; i < rows.length; i++) {
			main.findViewById(rows[i]).performClick();
			assertEquals(screens[i], nextClass(main));
		}
		// Once verified, the corporation row only toasts.
		clickFor(main, R.id.personal_item_corporation, "您已验证通过");
	}

	@Test
	public void loginChecksFieldsAndStoresToken() {
		LoginActivity login = open(personal(), R.id.personal_phone);
		// Checks run in order: the phone first, then the password, then the server's
		// wrong-password answer, then a failing signin endpoint.
		clickFor(login, R.id.login, "请输入正确的电话号码");
		type(login, R.id.user_name, "13800000002");
		clickFor(login, R.id.login, "请输入密码");
		type(login, R.id.user_pwd, "wrong1");
		clickFor(login, R.id.login, "密码错误");
		assertFalse(PpApplication.getIsLogin(login));
		type(login, R.id.user_pwd, "123456");
		// down makes the signin call fail until reset, and the login state must stay unset through
		// both failures.
		server.down("account/signin");
		clickFor(login, R.id.login, "登录失败，请稍后再试");
		assertFalse(PpApplication.getIsLogin(login));
		server.reset();
		login.findViewById(R.id.login).performClick();
		waitUntil(login::isFinishing);
		assertTrue(PpApplication.getIsLogin(login));
		assertEquals("13800000002", PpApplication.getUserId(login));
		// The stored token must be one the server still accepts.
		assertTrue(server.tokenValid(PpApplication.getUserToken(login)));
	}

	@Test
	public void registerWithCodeThenCorporateVerification() {
		LoginActivity login = open(personal(), R.id.personal_phone);
		// The register screen opens from the right title-bar text of the login screen.
		RegisterActivity reg = open(login, R.id.button_bar_right_text);
		type(reg, R.id.phone_num, "13900000009");
		clickFor(reg, R.id.obtain, "验证码已发送");
		String code = server.lastCode("13900000009");
		// A code certain to differ from the real one: 111111 if the server sent 000000, otherwise
		// 000000.
		type(reg, R.id.verify_code, code.equals("000000") ? "111111" : "000000");
		type(reg, R.id.login_pwd, "abc123");
		clickFor(reg, R.id.sure, "验证码错误");
		assertFalse(PpApplication.getIsLogin(reg));
		type(reg, R.id.verify_code, code);
		reg.findViewById(R.id.sure).performClick();
		waitUntil(reg::isFinishing);
		assertEquals("13900000009", PpApplication.getUserId(reg));
		assertTrue(server.tokenValid(PpApplication.getUserToken(reg)));
		Intent corp = next(reg);
		// Registration hands on to corporate verification with type 0, and its pass button leads
		// to MainActivity.
		assertEquals(0, corp.getIntExtra("type", -1));
		CorporationVerifyActivity verify = Robolectric.buildActivity(CorporationVerifyActivity.class, corp).setup().get();
		// The suffix comes from the server's company list, so the test waits for it.
		waitUntil(() -> "@pcst.example".equals(text(verify, R.id.user_suffix)));
		verify.findViewById(R.id.pass).performClick();
		assertEquals(MainActivity.class, nextClass(verify));
	}

	@Test
	public void forgotPasswordResetsWithCode() {
		LoginActivity login = open(personal(), R.id.personal_phone);
		ForgetPwdActivity forget = open(login, R.id.pwd_forget);
		type(forget, R.id.user_name, "13800000002");
		clickFor(forget, R.id.obtain, "验证码已发送");
		type(forget, R.id.verify_code, server.lastCode("13800000002"));
		type(forget, R.id.login_pwd, "654321");
		clickFor(forget, R.id.forget_sure, "密码设置成功");
		// The login activity object stays usable, so its fields are filled next.
		assertTrue(forget.isFinishing());
		type(login, R.id.user_name, "13800000002");
		type(login, R.id.user_pwd, "123456");
		// The old password is refused after the reset.
		clickFor(login, R.id.login, "密码错误");
		type(login, R.id.user_pwd, "654321");
		login.findViewById(R.id.login).performClick();
		waitUntil(login::isFinishing);
		assertTrue(server.tokenValid(PpApplication.getUserToken(login)));
	}

	@Test
	public void changePasswordChecksOldAndRepeat() throws Exception {
		login("13800000002", "123456");
		EditPwdActivity edit = open(open(personal(), R.id.personal_item_setting), R.id.setting_item_change_password);
		type(edit, R.id.pwd_old, "123456");
		type(edit, R.id.pwd_new, "abcdef");
		type(edit, R.id.pwd_sure, "abcdeg");
		// The repeat is compared here with the old password right, so only the repeat differs.
		clickFor(edit, R.id.button_bar_right_text, "2次新密码输入不一致");
		type(edit, R.id.pwd_sure, "abcdef");
		type(edit, R.id.pwd_old, "654321");
		// With the repeat now matching, a wrong old password gets its own toast.
		clickFor(edit, R.id.button_bar_right_text, "原密码错误");
		type(edit, R.id.pwd_old, "123456");
		clickFor(edit, R.id.button_bar_right_text, "密码修改成功");
		assertTrue(edit.isFinishing());
		// login overwrites the stored token. With the old password the server does not accept it;
		// with the new one it does.
		login("13800000002", "123456");
		assertFalse(server.tokenValid(PpApplication.getUserToken(edit)));
		login("13800000002", "abcdef");
		assertTrue(server.tokenValid(PpApplication.getUserToken(edit)));
	}

	@Test
	public void logoutEndsTokenAndClearsState() throws Exception {
		login("13800000001", "123456");
		SettingActivity setting = open(personal(), R.id.personal_item_setting);
		// Read before logout, as logout clears the stored token.
		String token = PpApplication.getUserToken(setting);
		clickFor(setting, R.id.setting_item_exit, "登出成功");
		assertFalse(server.tokenValid(token));
		assertFalse(PpApplication.getIsLogin(setting));
		assertEquals("", PpApplication.getUserToken(setting));
		Intent main = next(setting);
		assertEquals(MainActivity.class, classOf(main));
		assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(setting.isFinishing());
		// A fresh settings screen, now logged out, refuses both exit and password change.
		SettingActivity again = start(SettingActivity.class, null);
		clickFor(again, R.id.setting_item_exit, "您现在尚未登录");
		clickFor(again, R.id.setting_item_change_password, "请先登录才能修改密码");
	}

	@Test
	public void corporateVerificationWaitsForACompany() throws Exception {
		login("13800000002", "123456");
		// With the company list failing, the blank layout shows and confirming does not close the
		// screen.
		server.down("account/corp/list");
		CorporationVerifyActivity verify = open(personal(), R.id.personal_item_corporation);
		waitUntil(() -> verify.findViewById(R.id.blank_layout).getVisibility() == View.VISIBLE);
		type(verify, R.id.user_name, "li.si");
		verify.findViewById(R.id.sure).performClick();
		assertFalse(verify.isFinishing());
	}

	@Test
	public void corporateVerificationWithChosenSuffix() throws Exception {
		login("13800000002", "123456");
		CorporationVerifyActivity verify = open(personal(), R.id.personal_item_corporation);
		// Opened from the personal row, the pass button stays hidden.
		assertEquals(View.GONE, verify.findViewById(R.id.pass).getVisibility());
		waitUntil(() -> "@pcst.example".equals(text(verify, R.id.user_suffix)));
		verify.findViewById(R.id.user_suffix).performClick();
		PopupWindow pop = shadowOf(verify.getApplication()).getLatestPopupWindow();
		ListView list = pop.getContentView().findViewById(R.id.listview);
		assertEquals(3, list.getAdapter().getCount());
		// Popup rows take their click on the suffex_item view, so the test clicks that view of row
		// 1.
		list.getAdapter().getView(1, null, list).findViewById(R.id.suffex_item).performClick();
		assertFalse(pop.isShowing());
		assertEquals("@nssp.example", text(verify, R.id.user_suffix));
		clickFor(verify, R.id.sure, "请输入邮箱地址");
		type(verify, R.id.user_name, "li.si");
		clickFor(verify, R.id.sure, "激活邮件已经发送至您的邮箱，请及时激活");
		assertTrue(verify.isFinishing());
		// Reads the user record straight from the server with the stored token, decoded as GB2312,
		// to see the email built from the name and the chosen suffix.
		String info = new String(new URL(server.baseUrl() + "v1/ucenter/userinfo?token="
				+ PpApplication.getUserToken(verify)).openStream().readAllBytes(), "GB2312");
		assertTrue(info, info.contains("\"corp_email\":\"li.si@nssp.example\""));
	}

	/** The device's media provider, as far as the camera intent needs it: a file:// output is scanned into a content uri. */
	public static class Media extends ContentProvider {
		/**
		 * The path the app passes to call; the avatar test writes the camera's picture there. It
		 * is static because setupContentProvider creates the instance.
		 */
		static String scanned;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			scanned = arg;
			Bundle b = new Bundle();
			// Every call answers with the same content uri, whatever the argument.
			b.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return b;
		}

		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	private static Intent chooseAvatar(EditActivity edit, int item) {
		edit.findViewById(R.id.edit_item_photo).performClick();
		// Tapping the photo row opens a dialog whose list offers the sources: position 0 leads to
		// the camera, 1 to the gallery in the test below.
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
		list.performItemClick(list.getAdapter().getView(item, null, list), item, 0);
		// The intent the app started for a result, which receiveResult answers later.
		return shadowOf(edit).getNextStartedActivityForResult().intent;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void editProfileUploadsCroppedAvatar() throws Exception {
		login("13800000001", "123456");
		EditActivity edit = open(personal(), R.id.personal_photo);
		assertEquals("138****0001", text(edit, R.id.edit_username));
		ShadowActivity shadow = shadowOf(edit);
		// Registered before the camera is chosen, so the app's provider call reaches Media.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);

		Intent camera = chooseAvatar(edit, 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		assertNotNull(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		Bitmap bmp = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xFF2E8B57);
		// Plays the camera: a 320 px JPEG at quality 90 goes to the path the app gave.
		try (FileOutputStream out = new FileOutputStream(Media.scanned)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadow.receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadow.getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop request points at the file the camera wrote, not at the content uri.
		assertEquals(Uri.fromFile(new File(Media.scanned)), crop.getData());
		// The crop result carries the bitmap in the data extra, which the app uploads.
		shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", bmp));
		waitUntil(() -> "头像上传成功".equals(toast()));
		String url = PpApplication.getAvatar(edit);
		assertTrue(url, url.startsWith(server.baseUrl() + "img/avatar/1001_") && url.endsWith(".jpg"));

		// The gallery path needs mounted external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent gallery = chooseAvatar(edit, 1);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadow.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		// The picked gallery image goes to the crop step unchanged.
		assertEquals(picked, shadow.getNextStartedActivityForResult().intent.getData());

		EditActivity again = start(EditActivity.class, null);
		ImageView photo = again.findViewById(R.id.edit_photo);
		waitUntil(() -> {
			Drawable d = photo.getDrawable();
			if (!(d instanceof BitmapDrawable)) {
				return false;
			}
			Bitmap b = ((BitmapDrawable) d).getBitmap();
			// The centre pixel is checked per channel. In an ARGB int, bits 8-15 are green and
			// bits 16-23 red. Each is compared with the 0x8B and 0x2E bytes of the erased colour,
			// within 8 to allow for JPEG loss.
			int px = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
			return Math.abs(((px >> 8) & 0xFF) - 0x8B) < 8 && Math.abs(((px >> 16) & 0xFF) - 0x2E) < 8;
		});
	}

	@Test
	public void feedbackIsStoredAndFieldsCleared() throws Exception {
		login("13800000003", "123456");
		SuggestActivity suggest = open(personal(), R.id.personal_item_feedback);
		clickFor(suggest, R.id.button_bar_right_text, "建议内容不能为空");
		type(suggest, R.id.suggest_edittext, "希望增加晚班");
		type(suggest, R.id.suggest_info_edittext, "qq 12345");
		clickFor(suggest, R.id.button_bar_right_text, "感谢您的反馈与建议");
		assertEquals("", text(suggest, R.id.suggest_edittext));
		assertEquals("", text(suggest, R.id.suggest_info_edittext));
		// The server keeps each entry as content, then contact; index 0 is this user's first.
		assertArrayEquals(new String[] {"希望增加晚班", "qq 12345"}, server.feedback("13800000003").get(0));
	}

	@Test
	public void settingsUpdateDownloadsAndRefusesUnsigned() {
		SettingActivity setting = open(personal(), R.id.personal_item_setting);
		// No dialog yet, because personal() recorded the last check time.
		assertNull(ShadowDialog.getLatestDialog());
		setting.findViewById(R.id.setting_item_update).performClick();
		waitUntil(() -> ShadowDialog.getLatestDialog() != null);
		Dialog update = ShadowDialog.getLatestDialog();
		assertEquals("发现新版本1.1：优化购票流程", ((TextView) update.findViewById(R.id.dialog_title)).getText().toString());
		update.findViewById(R.id.button).performClick();
		File apk = new File(Environment.getExternalStorageDirectory(), "ppdaba/download/PPdaba_V2.apk");
		// The download is written under the external storage directory, and the wait ends once the
		// file exists.
		waitUntil(apk::exists);
		// the unsigned download is not handed to the installer
		assertNull(next(setting));
	}
}
