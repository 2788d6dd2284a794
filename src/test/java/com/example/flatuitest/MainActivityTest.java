/*
 * Drives MainActivity under Robolectric and checks its full-screen start page, its JavaScript
 * bridge, how its WebViewClient routes links, what the back key does, and the options menu. Each
 * test starts a fresh activity through launch(), then reads results from the shadow WebView (last
 * loaded URL, history) and the shadow activity (next started intent). Bridge calls and dialog
 * buttons post work to the main looper, so those tests idle it before asserting.
 */
package com.example.flatuitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebViewClient;
import android.widget.PopupMenu;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * SHOW is the page loaded on launch; SHOW2 is the page that the bridge and trip-server links
	 * lead to.
	 */
	private static final String SHOW = "file:///android_asset/www/show.html";
	private static final String SHOW2 = "file:///android_asset/www/show2.html";

	/**
	 * The launcher intent is resolved from the package first, so the test fails if MainActivity
	 * stops being the launch target; setup() then runs create, start and resume.
	 */
	private MainActivity launch() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.example.flatuitest");
		assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
		return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
	}

	@Test
	public void launchOpensFullScreenOnStartPage() {
		MainActivity activity = launch();
		// Masking with & isolates the single full-screen bit, so other set flags don't affect the
		// check.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(SHOW, shadowOf(activity.mWebView).getLastLoadedUrl());
	}

	@Test
	public void bridgeInitOpensHomePage() throws Exception {
		MainActivity activity = launch();
		// A ClassCastException here means some other object was registered under "myObject".
		MyJsMethod bridge = (MyJsMethod) shadowOf(activity.mWebView).getJavascriptInterface("myObject");
		// A WebView exposes to page scripts only methods that carry @JavascriptInterface, so
		// losing the annotation would silently break the bridge.
		assertTrue(MyJsMethod.class.getMethod("init").isAnnotationPresent(JavascriptInterface.class));
		bridge.init();
		// init hands the page load to the main thread, so the URL changes only after the looper is
		// idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SHOW2, shadowOf(activity.mWebView).getLastLoadedUrl());
	}

	@Test
	public void linksDialGoHomeForTripServerLoadOwnPagesAndOpenOthersOutside() {
		MainActivity activity = launch();
		WebViewClient client = shadowOf(activity.mWebView).getWebViewClient();
		// A true result means the client handled the URL itself; the dialer intent then waits in
		// the started-activities queue.
		assertTrue(client.shouldOverrideUrlLoading(activity.mWebView, "tel:4000000000"));
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, dial.getAction());
		assertEquals(Uri.parse("tel:4000000000"), dial.getData());
		// A trip-server URL is not opened as given; the client loads SHOW2 instead.
		assertTrue(client.shouldOverrideUrlLoading(activity.mWebView, "http://127.0.0.1:8765/trip/line.html"));
		assertEquals(SHOW2, shadowOf(activity.mWebView).getLastLoadedUrl());
		// Returning false lets the WebView load the asset page itself, which the shadow records as
		// the last loaded URL.
		assertFalse(client.shouldOverrideUrlLoading(activity.mWebView, SHOW));
		assertEquals(SHOW, shadowOf(activity.mWebView).getLastLoadedUrl());
		// Other hosts go out through an intent, and the last loaded URL stays SHOW, showing the
		// WebView never navigated.
		assertTrue(client.shouldOverrideUrlLoading(activity.mWebView, "http://example.org/page.html"));
		assertEquals(Uri.parse("http://example.org/page.html"), shadowOf(activity).getNextStartedActivity().getData());
		assertEquals(SHOW, shadowOf(activity.mWebView).getLastLoadedUrl());
	}

	@Test
	public void backGoesBackAsksToExitOnHomeAndPassesWithoutHistory() {
		MainActivity activity = launch();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// With no history yet, the key is still reported as handled.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		ShadowWebView web = shadowOf(activity.mWebView);
		web.pushEntryToHistory(SHOW);
		web.pushEntryToHistory(SHOW2);
		// With SHOW then SHOW2 in history, back returns to SHOW.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(SHOW, activity.mWebView.getUrl());

		// Once the current entry is SHOW2 with "#index", back does not navigate; it opens an exit
		// confirmation dialog and the URL stays put.
		web.pushEntryToHistory(SHOW2 + "#index");
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(SHOW2 + "#index", activity.mWebView.getUrl());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("系统信息", shadowOf(dialog).getTitle().toString());
		assertEquals("确定要退出程序吗?", shadowOf(dialog).getMessage().toString());
		assertEquals("取消", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The dismissal runs only after the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void optionsMenuHoldsSettings() {
		MainActivity activity = launch();
		// The PopupMenu serves only as a source of an empty Menu for onCreateOptionsMenu to fill.
		Menu menu = new PopupMenu(activity, activity.mWebView).getMenu();
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals("设置", menu.findItem(R.id.action_settings).getTitle().toString());
	}
}
