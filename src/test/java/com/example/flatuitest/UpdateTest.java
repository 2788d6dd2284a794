/*
 * Exercises MainActivity's version check, download, signer check, install intent and progress
 * notification against a local HTTP server that serves files from the stubs directory. The server
 * runs for the whole class, and each test launches a new activity, whose background work posts
 * results to the main looper. The await helper idles that looper until the expected dialog, intent
 * or toast shows up. signers() must run before launch so that the shadow package manager already
 * holds the installed and archive signatures when the downloaded file is checked. The download
 * always lands in trip/TripApp.apk under external storage.
 */
package com.example.flatuitest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.function.Supplier;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The update jobs against the trip server's stand-in: stubs/ served on 127.0.0.1:8765. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	/**
	 * Expected toast text for both a refused download and a missing file.
	 */
	private static final String FAILED = "解析下载文件下载地址失败";
	private static HttpServer tripServer;

	@BeforeClass
	public static void startTripServer() throws Exception {
		// A backlog of 0 leaves the queue length to the system default.
		tripServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		tripServer.createContext("/", exchange -> {
			// The request path maps straight to a file under stubs, relative to the working
			// directory; for example, /trip/TripApp.apk reads stubs/trip/TripApp.apk.
			File file = new File("stubs" + exchange.getRequestURI().getPath());
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			// For HttpServer, -1 means no body, while 0 would mean a chunked body of unknown
			// length. A missing file therefore gives a bodiless 404, and an empty existing file
			// gives a bodiless 200.
			exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		tripServer.start();
	}

	@AfterClass
	public static void stopTripServer() {
		// A delay of 0 closes the server at once, without waiting for open exchanges.
		tripServer.stop(0);
	}

	/** Idles the main looper with short sleeps until what a background thread posts shows, for five seconds at most. */
	private static <T> T await(Supplier<T> shown) throws InterruptedException {
		T found = null;
		// 100 rounds of 50 ms give the five-second bound; null comes back if nothing appeared,
		// which the tests use to assert absence at the cost of the full wait.
		for (int i = 0; i < 100 && found == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			found = shown.get();
		}
		return found;
	}

	private static File downloaded() {
		return new File(Environment.getExternalStorageDirectory(), "trip/TripApp.apk");
	}

	/** Stands for the installed app and the downloaded file as a device reads them; set before launch. */
	private static void signers(String installed, String archiveSigner) {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// Overwrites the signatures of the installed package's own PackageInfo;
		// setPackageArchiveInfo makes reading the archive at the download path return the given
		// info.
		pm.getInternalMutablePackageInfo("com.example.flatuitest").signatures = new Signature[] {new Signature(installed)};
		PackageInfo archive = new PackageInfo();
		archive.packageName = "com.example.flatuitest";
		archive.signatures = new Signature[] {new Signature(archiveSigner)};
		pm.setPackageArchiveInfo(downloaded().getPath(), archive);
	}

	private static MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void versionCheckOffersUpdateOnlyWhenNewer() throws Exception {
		MainActivity activity = launch();
		// The update dialog appears only after the background version reply is posted, so it has
		// to be polled.
		Dialog dialog = await(ShadowDialog::getLatestDialog);
		assertEquals("版本更新", ((TextView) dialog.findViewById(R.id.alertDialogTitle)).getText().toString());
		assertEquals(activity.getString(R.string.updateText), ((TextView) dialog.findViewById(R.id.positiveButton)).getText());
		assertEquals(activity.getString(R.string.cancleText), ((TextView) dialog.findViewById(R.id.negativeButton)).getText());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.middleLine).getVisibility());
		dialog.findViewById(R.id.negativeButton).performClick();
		assertFalse(dialog.isShowing());

		// Clearing the latest dialog lets the second launch's absence of a dialog show up as null.
		ShadowDialog.reset();
		// After the installed version code is raised to 2, a fresh launch offers no update, so the
		// offer depends on the installed version being older.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.example.flatuitest").setLongVersionCode(2);
		launch();
		assertNull(await(ShadowDialog::getLatestDialog));
	}

	@Test
	public void updateDownloadsAndInstallsWhenSignerMatches() throws Exception {
		// Matching signers let the downloaded archive through to installation.
		signers("0a0b", "0a0b");
		MainActivity activity = launch();
		Dialog dialog = await(ShadowDialog::getLatestDialog);
		dialog.findViewById(R.id.positiveButton).performClick();
		assertFalse(dialog.isShowing());
		// The install intent is started after the background download ends, so it is polled too.
		Intent install = await(shadowOf(activity)::getNextStartedActivity);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(downloaded()), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// A byte-for-byte comparison shows the served file arrived intact.
		assertArrayEquals(Files.readAllBytes(new File("stubs/trip/TripApp.apk").toPath()), Files.readAllBytes(downloaded().toPath()));
	}

	@Test
	public void downloadWithForeignSignerOrMissingFileIsRefused() throws Exception {
		// A differing archive signer must make the download be refused.
		signers("0a0b", "0c0d");
		MainActivity activity = launch();
		// Starts the download directly, skipping the dialog.
		activity.downAppThread("http://127.0.0.1:8765/trip/TripApp.apk");
		assertEquals(FAILED, await(ShadowToast::getTextOfLatestToast));
		// The refused file must not remain on disk, and no install is started.
		assertFalse(downloaded().exists());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Reset, so the second toast can't be confused with the first.
		ShadowToast.reset();
		// A missing path draws a 404 from the server and must end in the same failure toast.
		activity.downAppThread("http://127.0.0.1:8765/trip/missing.apk");
		assertEquals(FAILED, await(ShadowToast::getTextOfLatestToast));
	}

	@Test
	public void progressShowsInNotification() throws Exception {
		MainActivity activity = launch();
		await(ShadowDialog::getLatestDialog).findViewById(R.id.positiveButton).performClick();
		// Waits for the update flow to post a toast before driving the progress handler by hand.
		await(ShadowToast::getTextOfLatestToast);
		// The private handler is read by reflection; a message with what 0 and the percent as a
		// string, here "40", stands for a progress step.
		Handler downAppHandler = ReflectionHelpers.getField(activity, "downAppHandler");
		downAppHandler.obtainMessage(0, "40").sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager nm = (NotificationManager) activity.getSystemService(MainActivity.NOTIFICATION_SERVICE);
		// Notification id 100 holds RemoteViews, which apply() inflates so their child views can
		// be read.
		View view = shadowOf(nm).getNotification(100).contentView.apply(activity, null);
		// Both the percent label and the bar value come from the single "40" sent above.
		assertEquals("下载中...40%", ((TextView) view.findViewById(R.id.notificationPercent)).getText().toString());
		assertEquals(40, ((ProgressBar) view.findViewById(R.id.notificationProgress)).getProgress());
	}
}
