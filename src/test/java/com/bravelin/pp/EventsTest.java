/*
 * Checks the survey, research and company rows of the personal tab in two rounds, before and after
 * login. Signed out, each row only shows a prompt asking the rider to log in and opens nothing.
 * Signed in, the vote row opens a survey URL, and the research row's intent is started as
 * WebViewActivity to check the page it loads and that its left bar button finishes it. The company
 * row opens CompanyActivity, whose close button finishes it.
 */
package com.bravelin.pp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TabHost;

import com.bravelin.pp.activity.CompanyActivity;
import com.bravelin.pp.activity.MainActivity;
import com.bravelin.pp.activity.WebViewActivity;

import org.junit.Test;

public class EventsTest extends AppCase {
	@Test
	public void rowsAskForLoginThenOpenSurveyAndCompanyPages() throws Exception {
		MainActivity main = start(MainActivity.class, null);
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
		// The tab's rows must exist before they can be clicked.
		waitUntil(() -> main.findViewById(R.id.personal_item_vote) != null);
		main.findViewById(R.id.personal_item_vote).performClick();
		assertEquals("请先登录才能参与", ShareTest.shown());
		main.findViewById(R.id.personal_item_research).performClick();
		assertEquals("请先登录才能定制", ShareTest.shown());
		main.findViewById(R.id.personal_item_company).performClick();
		assertEquals("请先登录才能查看", ShareTest.shown());
		assertNull(next(main));

		login("13800000001", "123456");
		main.findViewById(R.id.personal_item_vote).performClick();
		// Only the URL extra of the vote intent is checked, not which activity it targets.
		assertEquals("http://survey.coachapp.example/jq/5049361.aspx", next(main).getStringExtra("url"));
		main.findViewById(R.id.personal_item_research).performClick();
		Intent research = next(main);
		assertEquals(WebViewActivity.class.getName(), research.getComponent().getClassName());
		WebViewActivity web = start(WebViewActivity.class, research);
		assertEquals("http://www.sojump.com/jq/4670508.aspx",
				shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
		web.findViewById(R.id.button_bar_left).performClick();
		assertTrue(web.isFinishing());

		main.findViewById(R.id.personal_item_company).performClick();
		Intent company = next(main);
		assertEquals(CompanyActivity.class.getName(), company.getComponent().getClassName());
		CompanyActivity page = start(CompanyActivity.class, company);
		page.findViewById(R.id.clolse).performClick();
		assertTrue(page.isFinishing());
	}
}
