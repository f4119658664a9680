/*
 * Drives activity main under Robolectric through whole user flows: start-up layout, the USB device
 * list, reading the serial, opening the diagnose page, and passing 14-byte frames between a local
 * TCP server and the vehicle side. One relay process, started once for the class, answers HTTPS
 * lookups on loopback port 443. Each connecting test opens its own ServerSocket on port 5000 as
 * the CAN server. Robolectric's main looper is paused, so idle advances its time by hand. waitFor
 * alternates short real sleeps with looper steps, so work done on other threads can land. Before
 * each test, main's static state is reset.
 */
package CAN.BRIDGE;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import anywheresoftware.b4a.keywords.constants.Colors;

/** The jobs of CAN.BRIDGE, run through main as the app joins it, on the stand-ins in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
	/**
	 * Shared by all tests: started before the first and destroyed after the last.
	 */
	private static Process relay;
	/**
	 * The controller of the activity built by the latest start(); tests use it to pause, resume or
	 * destroy that activity.
	 */
	private ActivityController<main> controller;

	@BeforeClass
	public static void startRelay() throws Exception {
		// Runs Relay.java as a single-file program with the keystore target/relay.p12. Its output
		// goes to target/relay.log, not to the test output.
		relay = new ProcessBuilder("java", "-Djavax.net.ssl.keyStore=target/relay.p12",
				"-Djavax.net.ssl.keyStorePassword=changeit", "stubs/backend/Relay.java", "stubs/relay.table")
				.redirectErrorStream(true).redirectOutput(new java.io.File("target/relay.log")).start();
		// Retries every 200 ms until a TCP connect to loopback port 443 succeeds, which means the
		// relay is listening. After 60 s the last connect error is thrown.
		for (long end = System.currentTimeMillis() + 60000;; Thread.sleep(200)) {
			try (Socket s = new Socket(InetAddress.getLoopbackAddress(), 443)) {
				return;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end)
					throw e;
			}
		}
	}

	@AfterClass
	public static void stopRelay() {
		relay.destroy();
	}

	/** Each test is a fresh process for the app: its process globals run again. */
	@Before
	public void freshProcess() throws Exception {
		main.processBA = null;
		main.isFirst = true;
		// processGlobalsRun is private, so it is reset through reflection; setAccessible lifts the
		// access check.
		java.lang.reflect.Field run = main.class.getDeclaredField("processGlobalsRun");
		run.setAccessible(true);
		run.set(null, false);
		// A value set by one test would otherwise change the serial seen in later tests.
		System.clearProperty("bridge.serial");
	}

	private main start() {
		// setup() takes the activity through create, start and resume; idle(100) then runs the
		// work it posted in the first 100 ms.
		controller = Robolectric.buildActivity(main.class).setup();
		idle(100);
		return controller.get();
	}

	private static void idle(long ms) {
		// Moves the paused looper's clock forward and runs every task that falls due, delayed
		// posts and timers included.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper until the condition holds, with real time for the stand-ins' threads. */
	private static void waitFor(BooleanSupplier condition) throws Exception {
		// Each pass sleeps 5 ms of real time and advances 10 ms of looper time. After 20 s of real
		// time the assertion fails and shows the current status text.
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(5)) {
			assertTrue("timed out; status: " + status(), System.currentTimeMillis() < end);
			idle(10);
		}
	}

	private static String status() {
		return main.mostCurrent._lblstatus.getText();
	}

	private static UsbDevice plug(int vendorId, int productId, boolean permission) {
		// The vendor id is part of the device name, so 0x1a86 gives /dev/bus/usb/001/6790, and
		// devices with different vendors get distinct names.
		UsbDevice d = Start.device("/dev/bus/usb/001/" + vendorId, vendorId, productId);
		// The last argument decides whether the app already holds USB permission for the device.
		shadowOf(Start.usbManager()).addOrUpdateUsbDevice(d, permission);
		return d;
	}

	private main readSerial() throws Exception {
		main m = start();
		// Permission is granted up front, so the serial is read without the permission step.
		plug(0x1a86, 0x7523, true);
		waitFor(() -> status().startsWith("Seriennummer gelesen"));
		return m;
	}

	private static byte[] frame(int... bytes) {
		// Frames are always 14 bytes and the bytes not given stay zero, so frame(0x7b, 0x64) is 7B
		// 64 followed by twelve zeros.
		byte[] f = new byte[14];
		for (int i = 0; i < bytes.length; i++)
			f[i] = (byte) bytes[i];
		return f;
	}

	private static void send(Socket s, byte[] data) throws Exception {
		OutputStream out = s.getOutputStream();
		out.write(data);
		out.flush();
	}

	/** Connects through the relay to the test's own CAN server on the table's port. */
	private static Socket connect(main m, ServerSocket server) throws Exception {
		// The app looks up its server through the relay and opens the TCP link. Its connection
		// waits in the server's backlog until accept returns it.
		m._btnconnect.getObject().performClick();
		waitFor(() -> status().equals("Verbunden"));
		return server.accept();
	}

	@Test
	public void startBuildsScreenAndKeepsItOn() {
		main m = start();
		assertEquals("VENDOR.EXAMPLE CAN-BRIDGE", m._lbltitle.getText());
		assertEquals("1. USB-Adapter", m._lblsectionusb.getText());
		assertEquals("2. Verbindung", m._lblsectionconn.getText());
		assertEquals("Verbinden", m._btnconnect.getText());
		assertEquals("Trennen", m._btndisconnect.getText());
		assertEquals("CAN-BRIDGE anstecken – Seriennummer wird automatisch gelesen.", status());
		assertEquals("Händler: k.A.", m._lblctrlinfodealer.getText());
		assertEquals(View.VISIBLE, m._pnlctrlinfo.getObject().getVisibility());
		// The ignition panel and the diagnose button stay hidden at start.
		assertFalse(m._pnlignition.getObject().isShown());
		assertFalse(m._btndiag.getObject().isShown());
		assertTrue(m._lbltitle.getObject().isShown());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		m.finish();
		controller.pause().stop().destroy();
		// The wake lock taken at start must be released once the activity is destroyed.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void usbListFollowsAttachedDevices() {
		main m = start();
		Spinner s = m._spnusb.getObject();
		// With nothing plugged in, the spinner holds a single placeholder item and the status icon
		// is grey, RGB 158, 158, 158.
		assertEquals("Kein USB-Gerät gefunden", s.getItemAtPosition(0));
		assertEquals(Colors.RGB(158, 158, 158), m._lblstatusicon.getObject().getCurrentTextColor());
		plug(0x0403, 0x6001, false);
		UsbDevice bridge = plug(0x1a86, 0x7523, false);
		// 1100 ms of looper time gives the app time for at least one rescan of the USB devices.
		idle(1100);
		assertEquals("USB CAN-BRIDGE", s.getSelectedItem());
		// The other device is listed by its ids in decimal: 0x0403 is 1027 and 0x6001 is 24577.
		// Using 1 minus the selected position picks it whatever the order of the list.
		assertEquals("VID=1027, PID=24577, Class=0", s.getItemAtPosition(1 - s.getSelectedItemPosition()));
		// The user's choice of the other device outlasts the rescans.
		s.setSelection(1 - s.getSelectedItemPosition());
		idle(1100);
		assertEquals("VID=1027, PID=24577, Class=0", s.getSelectedItem());
		// Once the bridge is removed, only the other device remains and the icon is grey again.
		shadowOf(Start.usbManager()).removeUsbDevice(bridge);
		idle(1100);
		assertEquals(1, s.getCount());
		assertEquals("VID=1027, PID=24577, Class=0", s.getItemAtPosition(0));
		assertEquals(Colors.RGB(158, 158, 158), m._lblstatusicon.getObject().getCurrentTextColor());
	}

	@Test
	public void serialIsReadAfterPermissionGrantAndDiagnoseOpensBrowser() throws Exception {
		main m = start();
		UsbDevice bridge = plug(0x1a86, 0x7523, false);
		idle(1100);
		// Without permission the app stops at asking for it.
		assertEquals("Bitte USB-Berechtigung bestätigen...", status());
		Start.usbManager().grantPermission(bridge);
		// Granting alone is not enough here; the pause and resume lets the app see the grant when
		// it resumes.
		controller.pause().resume();
		waitFor(() -> status().equals("Seriennummer gelesen: 12-34-56-78"));
		assertEquals("12-34-56-78", m._txtserial.getText());
		// Dealer, firmware and hardware arrive together with the serial, and the dealer is shown
		// in hex.
		assertEquals("Händler: 0x07", m._lblctrlinfodealer.getText());
		assertEquals("Firmware: V1.05", m._lblctrlinfofw.getText());
		assertEquals("Hardware: V1.02", m._lblctrlinfohw.getText());
		assertTrue(m._btndiag.getObject().isShown());
		assertTrue(m._btnconnect.getObject().isEnabled());
		m._btndiag.getObject().performClick();
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		// The diagnose URL carries the serial and the dealer as two hex digits, without 0x.
		assertEquals("https://can.vendor.example/anfrage.php?SERIAL=12-34-56-78&DEALER=07", i.getDataString());
	}

	@Test
	public void allFfSerialIsIgnoredUntilTheThirdTryGivesUp() throws Exception {
		// bridge.serial sets the serial the USB side reports, and FFFFFFFF is not accepted, so the
		// app keeps asking.
		System.setProperty("bridge.serial", "FFFFFFFF");
		main m = start();
		plug(0x1a86, 0x7523, true);
		idle(1100);
		// In looper time: the request is shown by 1.1 s, the third try by 5.1 s, and giving up by
		// 7.1 s. After that the serial stays empty and connect stays disabled.
		assertEquals("Seriennummer wird angefordert...", status());
		idle(4000);
		assertEquals("Seriennummer wird angefordert... (Versuch 3)", status());
		idle(2000);
		assertEquals("Keine S/N erhalten. Bitte USB-Kabel vom Handy abziehen und erneut anstecken!", status());
		assertEquals("", m._txtserial.getText());
		assertFalse(m._btnconnect.getObject().isEnabled());
	}

	@Test
	public void diagnoseWithoutSerialShowsToast() {
		main m = start();
		m._btndiag.getObject().performClick();
		assertEquals("Keine Seriennummer verfügbar.", ShadowToast.getTextOfLatestToast());
		// No activity is started when there is no serial.
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void connectBridgesFramesAndDisconnects() throws Exception {
		main m = readSerial();
		// Try-with-resources closes both sockets, which frees port 5000 for the next test.
		try (ServerSocket server = new ServerSocket(5000, 1, InetAddress.getLoopbackAddress());
				Socket s = connect(m, server)) {
			assertFalse(m._btnconnect.getObject().isEnabled());
			assertTrue(m._btndisconnect.getObject().isEnabled());
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] f = frame(0x7b, 0x10, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12);
			byte[] back = new byte[14];
			// One frame whole, then one split over two chunks: each comes back from the vehicle side.
			send(s, f);
			waitFor(() -> main._rxframes == 1);
			in.readFully(back);
			assertArrayEquals(f, back);
			// With only 5 bytes received, the app keeps them in _tcpbb and still counts one TX
			// frame, so a frame goes out only once all 14 bytes are there.
			send(s, java.util.Arrays.copyOf(f, 5));
			waitFor(() -> main._tcpbb._mlength == 5);
			assertEquals(1, main._txframes);
			// The remaining 9 bytes complete the frame, which then counts as the second TX frame.
			send(s, java.util.Arrays.copyOfRange(f, 5, 14));
			waitFor(() -> main._rxframes == 2);
			in.readFully(back);
			assertArrayEquals(f, back);
			// After one second of looper time, both rate labels show frames per second.
			idle(1000);
			assertTrue(m._lblrx.getText(), m._lblrx.getText().matches("RX: \\d+/s"));
			assertTrue(m._lbltx.getText(), m._lbltx.getText().matches("TX: \\d+/s"));
			assertEquals(2, main._txframes);
			// Disconnect puts the labels back to their bare names and closes the socket, so read
			// returns -1 at end of stream.
			m._btndisconnect.getObject().performClick();
			assertEquals("Getrennt.", status());
			assertEquals("RX", m._lblrx.getText());
			assertEquals("TX", m._lbltx.getText());
			assertEquals(-1, in.read());
		}
	}

	@Test
	public void ignitionAndServerTextShowInThePanel() throws Exception {
		main m = readSerial();
		try (ServerSocket server = new ServerSocket(5000, 1, InetAddress.getLoopbackAddress());
				Socket s = connect(m, server)) {
			// The frame 7B 64 makes the ignition panel visible with its default request text.
			send(s, frame(0x7b, 0x64));
			waitFor(() -> m._pnlignition.getObject().isShown());
			assertEquals("Bitte Zündung einschalten!", m._lblignitiontext.getText());
			// The label keeps the old text after this first 7B 66 frame and shows the joined
			// "Hallo Welt" only after the next one.
			send(s, frame(0x7b, 0x66, 'H', 'a', 'l', 'l', 'o', ' ', 'W', 'e'));
			waitFor(() -> main._rxframes == 2);
			assertEquals("Bitte Zündung einschalten!", m._lblignitiontext.getText());
			send(s, frame(0x7b, 0x66, 'l', 't', 0));
			waitFor(() -> main._rxframes == 3);
			assertEquals("Hallo Welt", m._lblignitiontext.getText());
			// After 8.1 s with no further frames, the panel is hidden again.
			idle(8100);
			assertFalse(m._pnlignition.getObject().isShown());
		}
	}

	@Test
	public void serverClosingTheLinkIsShown() throws Exception {
		main m = readSerial();
		try (ServerSocket server = new ServerSocket(5000, 1, InetAddress.getLoopbackAddress())) {
			// Closing the accepted socket at once makes the app report that the link ended and
			// enable connect again.
			connect(m, server).close();
			waitFor(() -> status().equals("TCP-Verbindung beendet."));
			assertTrue(m._btnconnect.getObject().isEnabled());
		}
	}

	@Test
	public void refusedTcpConnectIsShown() throws Exception {
		main m = readSerial();
		// No ServerSocket listens on port 5000 here, so the TCP connect is refused.
		m._btnconnect.getObject().performClick();
		waitFor(() -> status().equals("TCP-Verbindung fehlgeschlagen."));
		assertTrue(m._btnconnect.getObject().isEnabled());
	}

	@Test
	public void unknownSerialShowsTheRelayError() throws Exception {
		// The relay answers 404 for this serial, and the status shows the code and reason that
		// httputils2service puts into the job's error.
		System.setProperty("bridge.serial", "87654321");
		main m = readSerial();
		m._btnconnect.getObject().performClick();
		waitFor(() -> status().startsWith("Fehler beim Holen der Serverdaten: "));
		assertEquals("Fehler beim Holen der Serverdaten: 404 Not Found", status());
		assertTrue(m._btnconnect.getObject().isEnabled());
	}
}
