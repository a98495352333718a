/*
 * Walks each row of the settings screen, reached from the fourth main tab, and checks what it
 * opens. It covers the about page and its back button, the contact page's dial intent, the
 * question web page and the feedback screen. It also checks the change-password row, which refuses
 * while logged out and opens the password editor once logged in.
 */
package com.bravelin.pp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.bravelin.pp.activity.AbortActivity;
import com.bravelin.pp.activity.ContactActivity;
import com.bravelin.pp.activity.EditPwdActivity;
import com.bravelin.pp.activity.MainActivity;
import com.bravelin.pp.activity.SettingActivity;
import com.bravelin.pp.activity.SuggestActivity;
import com.bravelin.pp.activity.WebViewActivity;

import org.junit.Test;

public class SettingPagesTest extends AppCase {
	/**
	 * Reads the target class of an explicit intent without starting it. It would throw on an
	 * implicit intent, whose component is null.
	 */
	private static String opened(Intent intent) {
		return intent.getComponent().getClassName();
	}

	@Test
	public void rowsOpenAboutContactQuestionsFeedbackAndPassword() throws Exception {
		// Switches to tab index 3 and waits until the setting row has been inflated.
		MainActivity main = ShareTest.tab(3, R.id.personal_item_setting);
		main.findViewById(R.id.personal_item_setting).performClick();
		// The intent the row click fired is handed to start, so the new screen sees the same
		// extras the app sent.
		SettingActivity setting = start(SettingActivity.class, next(main));

		setting.findViewById(R.id.setting_item_about).performClick();
		AbortActivity about = start(AbortActivity.class, next(setting));
		assertEquals("关于我们", text(about, R.id.text_title));
		assertEquals("V1.0", text(about, R.id.version_name));
		about.findViewById(R.id.button_bar_left).performClick();
		assertTrue(about.isFinishing());

		setting.findViewById(R.id.setting_item_contact).performClick();
		ContactActivity contact = start(ContactActivity.class, next(setting));
		contact.findViewById(R.id.contact_service_phone).performClick();
		Intent dial = next(contact);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The dialled number must be exactly the text shown on the contact row.
		assertEquals("tel:" + text(contact, R.id.contact_service_phone), dial.getDataString());
		contact.findViewById(R.id.button_bar_left).performClick();
		assertTrue(contact.isFinishing());

		setting.findViewById(R.id.setting_item_question).performClick();
		WebViewActivity web = start(WebViewActivity.class, next(setting));
		assertEquals("http://www.service.example/static/common/html/question.html",
				shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());

		setting.findViewById(R.id.setting_item_suggest).performClick();
		assertEquals(SuggestActivity.class.getName(), opened(next(setting)));

		setting.findViewById(R.id.setting_item_change_password).performClick();
		// A logged-out tap only shows the toast. The null from next confirms that nothing was
		// started.
		assertEquals("请先登录才能修改密码", ShareTest.shown());
		assertNull(next(setting));
		// After login, the same row must now open the editor, with no need to restart the settings
		// screen.
		login("13800000001", "123456");
		setting.findViewById(R.id.setting_item_change_password).performClick();
		assertEquals(EditPwdActivity.class.getName(), opened(next(setting)));
	}
}
