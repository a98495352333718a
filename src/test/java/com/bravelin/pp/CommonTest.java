/*
 * Covers shared pieces of the app: the custom alert dialog and its builder, the update parser, the
 * toast helpers, and the HTTP post handler feeding the Alipay order parser. The dialog test first
 * dismisses the update prompt that MainActivity raises at startup. It then shows one builder
 * several times and records the which value that each tap reports. The HTTP test runs a JDK
 * HttpServer on a free local port whose handler answers according to the request body, so one
 * context serves the success, error and empty-body cases.
 */
package com.bravelin.pp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravelin.pp.activity.MainActivity;
import com.bravelin.pp.data.ZfbParams;
import com.bravelin.pp.http.HttpProtocolHandler;
import com.bravelin.pp.http.HttpRequestByte;
import com.bravelin.pp.http.HttpResponse;
import com.bravelin.pp.http.HttpResultType;
import com.bravelin.pp.parser.CreateOrderParserZfb;
import com.bravelin.pp.parser.UpdateParser;
import com.bravelin.pp.util.ToastUtil;
import com.bravelin.pp.view.DabaAlertDialog;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class CommonTest extends AppCase {
	@Test
	public void alertDialogCallsItsListeners() {
		MainActivity main = start(MainActivity.class, null);
		// The update prompt appears asynchronously, and later dialog lookups would pick up the
		// wrong dialog if it were still pending.
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DabaAlertDialog);
		Dialog update = ShadowDialog.getLatestDialog(); // its title and download button: StartupTest
		assertEquals(View.GONE, update.findViewById(R.id.button1).getVisibility());
		assertEquals("下次再说", ((TextView) update.findViewById(R.id.button2)).getText().toString());
		// The later button must close the prompt without opening any activity.
		update.findViewById(R.id.button2).performClick();
		assertFalse(update.isShowing());
		assertNull(next(main));

		List<String> calls = new ArrayList<String>();
		// Every callback appends its which value as text, so the final list records both the order
		// and the index of each call.
		DialogInterface.OnClickListener record = (d, which) -> calls.add("" + which);
		DabaAlertDialog.Builder b = new DabaAlertDialog.Builder(main).setTitle(R.string.text_set_photo)
				.setItems(new String[] { "拍照", "从相册选择" }, record).setPositiveButton("确定", record)
				.setNeutralButton("稍后", record).setNegativeButton(R.string.cancel, record);
		// Each round shows a fresh dialog from the same builder and taps one button; the expected
		// list shows that these three ids report 0, 1 and 2 to the shared listener.
		for (int id : new int[] { R.id.button, R.id.button1, R.id.button2 }) {
			DabaAlertDialog d = b.show();
			assertEquals("设置头像", ((TextView) d.findViewById(R.id.dialog_title)).getText().toString());
			d.findViewById(id).performClick();
			assertFalse(d.isShowing());
		}
		DabaAlertDialog d = b.show();
		ListView list = d.findViewById(R.id.list);
		assertEquals(2, list.getCount());
		// Position 1 is the second item, so the item listener receives which 1, the last entry in
		// calls.
		list.performItemClick(null, 1, 0);
		assertFalse(d.isShowing());
		assertEquals(Arrays.asList("0", "1", "2", "1"), calls);
		// With cancelable set to false, a back press must leave the dialog showing.
		DabaAlertDialog fixed = b.setCancelable(false).show();
		fixed.onBackPressed();
		assertTrue(fixed.isShowing());
	}

	@Test
	public void updateReplyWithoutDataIsNoUpdate() {
		// Both a missing data key and an empty data string must parse to null, meaning there is no
		// update.
		assertNull(new UpdateParser().parse("{\"errno\":0}"));
		assertNull(new UpdateParser().parse("{\"errno\":0,\"data\":\"\"}"));
	}

	@Test
	public void toasts() {
		MainActivity main = start(MainActivity.class, null);
		ToastUtil.showMessage(main, "第一条");
		ShadowLooper.idleMainLooper();
		// The first toast is kept so that, once the second is shown, it can be checked as
		// cancelled rather than stacked.
		Toast first = ShadowToast.getLatestToast();
		ToastUtil.showMessage(main, "第二条");
		ShadowLooper.idleMainLooper();
		assertEquals("第二条", toast());
		assertTrue(shadowOf(first).isCancelled());

		ToastUtil.showShortTipToast(main, "提交成功", R.drawable.app_icon);
		View v = ShadowToast.getLatestToast().getView();
		assertEquals("提交成功", ((TextView) v.findViewById(R.id.tv_toast_tip)).getText().toString());
		// getCreatedFromResId proves the icon was loaded from the drawable resource that was
		// passed in.
		assertEquals(R.drawable.app_icon,
				shadowOf(((ImageView) v.findViewById(R.id.iv_toast)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void postAndAlipayOrder() throws Exception {
		// Port 0 lets the system choose a free port, which is read back below through getAddress.
		HttpServer own = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		own.createContext("/order", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
			// A non-POST request gets an empty object, the body oid=1 gets a paid order, and any
			// other body gets errno 7001 with a message.
			String answer = !"POST".equals(ex.getRequestMethod()) ? "{}" : body.equals("oid=1")
					? "{\"errno\":0,\"data\":{\"oid\":\"1\",\"pay\":\"1\",\"total_fee\":1250,\"subject\":\"通勤大巴车票\",\"body\":\"2张\"}}"
					: "{\"errno\":7001,\"msg\":\"订单不存在\"}";
			byte[] out = answer.getBytes("UTF-8");
			// An empty body gets status 500, which drives the third case, where the handler
			// returns neither a string nor a byte result.
			ex.sendResponseHeaders(body.isEmpty() ? 500 : 200, out.length);
			try (OutputStream o = ex.getResponseBody()) {
				o.write(out);
			}
		});
		own.start();
		try {
			String url = "http://127.0.0.1:" + own.getAddress().getPort() + "/order";
			HttpProtocolHandler http = HttpProtocolHandler.getInstance();
			HttpResponse r = http.executePost(new HttpRequestByte(url, "oid=1".getBytes(), HttpResultType.STRING));
			CreateOrderParserZfb parser = new CreateOrderParserZfb();
			ZfbParams p = parser.parse(r.getStringResult());
			// The reply's total_fee of 1250 must come out as "12.5", which is the value divided by
			// 100.
			assertEquals("12.5", p.totalFee);
			assertEquals("通勤大巴车票", p.subject);
			assertEquals("2张", p.body);
			// With the STRING result type, only the string result is filled.
			assertNull(r.getByteResult());

			r = http.executePost(new HttpRequestByte(url, "oid=2".getBytes(), HttpResultType.BYTES));
			assertNull(r.getStringResult());
			// With BYTES, only the byte result is filled, so the text is decoded here before
			// parsing; the error reply parses to null.
			assertNull(parser.parse(new String(r.getByteResult(), "UTF-8")));
			// After a failed parse, the errno and message remain readable from the parser.
			assertEquals(7001, parser.getErrno());
			assertEquals("订单不存在", parser.getErrorMsg());

			r = http.executePost(new HttpRequestByte(url, new byte[0], HttpResultType.STRING));
			assertNull(r.getStringResult());
			assertNull(r.getByteResult());
		} finally {
			// Stopped in finally, so a failed assertion does not leave the server holding its
			// port.
			own.stop(0);
		}
	}
}
