/*
 * Robolectric tests of BluetoothConfigUtil, UnsupportPhoneUploader and the ADIPlugin reconnect
 * dialog, run against a local DeviceConfigServer. Each test gets a new server, whose address goes
 * into system properties before any fetch or upload, and tearDown stops it. Counts are written
 * straight into the shared preferences file that BluetoothConfigUtil reads. This lets the tests
 * check its rate, untested and upload-flag answers without a reader. The custom runner keeps
 * org.apache.http classes out of the Robolectric sandbox.
 */
package com.cylalix.adiplugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;

import com.cylalix.stubs.DeviceConfigServer;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AdiPluginsTest.Runner.class)
public class AdiPluginsTest {

	/**
	 * android-all also holds old copies of some org.apache.http classes (params, conn.ssl, ...);
	 * the sandbox would take those first. Leaving the package to the test class path makes every
	 * org.apache.http class come from the real httpclient/httpcore jars.
	 */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			// Builds on the default configuration and adds only this exclusion, so every other
			// sandbox rule stays as Robolectric makes it.
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquirePackage("org.apache.http.").build();
		}
	}

	private static final String MAC = "00:11:22:33:44:55";

	private Application ctx;
	private DeviceConfigServer server;

	@Before
	public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		server = new DeviceConfigServer();
		// Fetches and uploads in each test reach this test's server through these properties. Two
		// tests break the link on purpose: one stops the server and the other moves the port.
		System.setProperty("adiplugin.server.ip", "127.0.0.1");
		System.setProperty("adiplugin.server.port", String.valueOf(server.port()));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Counts as BlueToothManage.transCommand stores them (connType appended in decimal). */
	private void storeCounts(int connType, int total, int success) {
		// The file name ends with connType in decimal, so 0x51 appends 81 after the MAC. commit
		// writes synchronously, so the next read sees the counts.
		ctx.getSharedPreferences("TRANSCOMMAND_STATISTICS" + MAC + connType, Context.MODE_PRIVATE)
				.edit().putInt("total", total).putInt("success", success).commit();
	}

	@Test
	public void savedParameters() {
		assertFalse(BluetoothConfigUtil.hasSavedConfig(ctx));
		BluetoothConfigUtil.saveBluetoothParam(ctx, "robolectric", 0x35, true);
		assertTrue(BluetoothConfigUtil.hasSavedConfig(ctx));
		// 0x35 splits into a high nibble of 3 and a low nibble of 5. getHighNibble(0x135) gives
		// 0x13, so it shifts right by four without masking to a single digit.
		assertEquals(0x35, BluetoothConfigUtil.getBluetoothParam(ctx, "robolectric"));
		assertEquals(3, BluetoothConfigUtil.getConfigHighNibble(ctx, "robolectric"));
		assertEquals(5, BluetoothConfigUtil.getLowNibble(0x35));
		assertEquals(0x13, BluetoothConfigUtil.getHighNibble(0x135));
	}

	@Test
	public void getBluetoothParamFallsBackToAnotherPositiveValue() {
		// With nothing saved the result is -1, and a saved 0 counts as nothing. Once any name
		// holds a positive value (0x52 for phoneB), it is returned for phoneA and for unknown
		// names, whose high nibble is then 5.
		assertEquals(-1, BluetoothConfigUtil.getBluetoothParam(ctx, "phoneA"));
		BluetoothConfigUtil.saveBluetoothParam(ctx, "phoneA", 0, true);
		assertEquals(-1, BluetoothConfigUtil.getBluetoothParam(ctx, "phoneA"));
		BluetoothConfigUtil.saveBluetoothParam(ctx, "phoneB", 0x52, true);
		assertEquals(0x52, BluetoothConfigUtil.getBluetoothParam(ctx, "phoneA"));
		assertEquals(0x52, BluetoothConfigUtil.getBluetoothParam(ctx, "unknown"));
		assertEquals(5, BluetoothConfigUtil.getConfigHighNibble(ctx, "unknown"));
	}

	@Test
	public void statistics() {
		storeCounts(0x51, 10, 7);
		// Ten attempts with seven successes give a rate of 0.7. Only 0x51 has counts, so the
		// unused types are 0 and 0x52. The upload flag is kept per connection type.
		assertTrue(BluetoothConfigUtil.checkTransCommandStats(ctx, MAC, 0x51));
		assertEquals(0.7f, BluetoothConfigUtil.getSuccessRate(ctx, MAC, 0x51), 1e-6);
		assertFalse(BluetoothConfigUtil.isTransCommandUntested(ctx, MAC, 0x51));
		assertTrue(BluetoothConfigUtil.isTransCommandUntested(ctx, MAC, 0x52));
		assertArrayEquals(new int[] { 0, 0x52 }, BluetoothConfigUtil.getUnusedCommandTypes(ctx, MAC));
		assertFalse(BluetoothConfigUtil.isStatisticsUploaded(ctx, MAC, 0x51));
		BluetoothConfigUtil.markStatisticsUploaded(ctx, MAC, 0x51);
		assertTrue(BluetoothConfigUtil.isStatisticsUploaded(ctx, MAC, 0x51));
		assertFalse(BluetoothConfigUtil.isStatisticsUploaded(ctx, MAC, 0x52));
	}

	@Test
	public void successRateIsAFractionAndNullWithoutCounts() {
		// One success in three gives 1/3, and a type with no stored counts gives null, not zero.
		storeCounts(0x52, 3, 1);
		assertEquals(1f / 3, BluetoothConfigUtil.getSuccessRate(ctx, MAC, 0x52), 1e-6);
		assertNull(BluetoothConfigUtil.getSuccessRate(ctx, MAC, 0x51));
	}

	@Test
	public void fetchBtParamReadsTheServersHexAnswer() throws Exception {
		// The server answers in hex, so 0x1A comes back as 26. Before the server holds a value for
		// this model and MAC, the result is -1.
		assertEquals(-1, BluetoothConfigUtil.fetchBtParam(MAC));
		server.putParam(Build.MODEL, MAC, 0x51);
		assertEquals(0x51, BluetoothConfigUtil.fetchBtParam(MAC));
		server.putParam(Build.MODEL, MAC, 0x1A);
		assertEquals(26, BluetoothConfigUtil.fetchBtParam(MAC));
		int closedPort;
		// Binding port 0 and then closing the socket leaves a port with no listener, so the fetch
		// fails and returns -1 instead of throwing.
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		System.setProperty("adiplugin.server.port", String.valueOf(closedPort));
		assertEquals(-1, BluetoothConfigUtil.fetchBtParam(MAC));
	}

	@Test
	public void uploadsReachTheServer() throws Exception {
		storeCounts(0x51, 10, 7);
		BluetoothConfigUtil.uploadLowSuccessRate(ctx, MAC, 0x51);
		List<Map<String, String>> low = server.uploads("uploadLowSuccessPhone");
		assertEquals(1, low.size());
		assertEquals(Build.MODEL, low.get(0).get("model"));
		assertEquals(Build.MANUFACTURER, low.get(0).get("factory"));
		assertEquals(Build.VERSION.RELEASE, low.get(0).get("OSVersion"));
		// commType is the connection type in decimal (0x51 is 81), and percent is the rate of 7 in
		// 10. A successful upload sets the uploaded flag.
		assertEquals("81", low.get(0).get("commType"));
		assertEquals(MAC, low.get(0).get("mac"));
		assertEquals("0.7", low.get(0).get("percent"));
		assertTrue(BluetoothConfigUtil.isStatisticsUploaded(ctx, MAC, 0x51));

		BluetoothConfigUtil.uploadConnFailure(ctx, MAC, 0x52);
		List<Map<String, String>> failed = server.uploads("uploadConnFailedPhone");
		assertEquals(1, failed.size());
		assertEquals("82", failed.get(0).get("commType"));
		assertEquals(MAC, failed.get(0).get("mac"));

		UnsupportPhoneUploader uploader = new UnsupportPhoneUploader("robolectric 15 audio");
		// The uploader runs on its own thread, and join waits up to ten seconds so the request has
		// arrived before it is checked.
		uploader.start();
		uploader.join(10000);
		List<Map<String, String>> unsupported = server.uploads("uploadUnsupportPhone");
		assertEquals(1, unsupported.size());
		assertEquals("1", unsupported.get(0).get("type"));
		assertEquals("robolectric 15 audio", unsupported.get(0).get("info"));
	}

	@Test
	public void uploadFailureLeavesStatisticsUnmarked() {
		storeCounts(0x51, 10, 2);
		// With the server stopped, the upload fails and the uploaded flag stays clear.
		server.stop();
		BluetoothConfigUtil.uploadLowSuccessRate(ctx, MAC, 0x51);
		assertFalse(BluetoothConfigUtil.isStatisticsUploaded(ctx, MAC, 0x51));
	}

	@Test
	public void dialogBroadcastShowsReconnectPrompt() {
		// RECEIVER_NOT_EXPORTED, together with setPackage on the intent, lets the app's own
		// broadcast through. Idling the main looper delivers it and shows the dialog.
		ctx.registerReceiver(ADIPlugin.getDialogReceiver(), new IntentFilter("Dialog"), Context.RECEIVER_NOT_EXPORTED);
		ctx.sendBroadcast(new Intent("Dialog").setPackage(ctx.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());

		// Both halves of a back press are consumed and the dialog stays up, so back does not
		// dismiss it.
		assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertTrue(dialog.isShowing());

		// Clearing isChanged first shows that the positive button sets it along with flag.
		ADIPlugin.isChanged = false;
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ADIPlugin.flag);
		assertTrue(ADIPlugin.isChanged);
		// The receiver is gone: a second broadcast shows nothing.
		ctx.sendBroadcast(new Intent("Dialog").setPackage(ctx.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

		// The second dialog needs a fresh registration. Its negative button sets flag back to
		// false.
		ctx.registerReceiver(ADIPlugin.getDialogReceiver(), new IntentFilter("Dialog"), Context.RECEIVER_NOT_EXPORTED);
		ctx.sendBroadcast(new Intent("Dialog").setPackage(ctx.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ADIPlugin.flag);
	}
}
