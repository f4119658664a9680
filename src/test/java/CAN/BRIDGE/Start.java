/*
 * Turns the test runner into an interactive console for the app. main runs Start's single test
 * through JUnit and turns the result into the exit code. run reads typed lines on a daemon thread,
 * applies each one to the activity or the shadow USB manager, and then advances the paused main
 * looper by the real time that has passed. After each pass it renders the visible texts and prints
 * them only when they changed. MainTest also uses device and usbManager to plug in devices.
 */
package CAN.BRIDGE;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs activity CAN.BRIDGE.main in Robolectric in real time and does the phone's part.
 * It prints the screen's texts whenever they change, and each toast and started intent. Typed lines:
 * "plug" attaches a USB CAN-BRIDGE without permission, "plug VID PID" (hex) another device,
 * "allow" answers the USB permission dialog with OK, a line naming a spinner item chooses it, any
 * other line taps the button showing that text. End of input closes the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	/**
	 * Marks the end of input in the queue. No typed line can equal it, because trim strips the NUL
	 * character.
	 */
	private static final String END = "\0";

	public static void main(String[] args) {
		// Runs Start as a JUnit test, so RobolectricTestRunner sets up the Android environment
		// before run executes.
		Result result = new JUnitCore().run(Start.class);
		for (Failure f : result.getFailures())
			System.err.println(f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** A USB CAN-BRIDGE (VID 0x1a86, PID 0x7523) or another device, as the USB host reports it. */
	static UsbDevice device(String name, int vendorId, int productId) {
		// One configuration with a single interface of USB class 255, which is vendor specific.
		UsbConfiguration configuration = new UsbConfiguration(1, "", 0, 50);
		configuration.setInterfaces(new UsbInterface[] { new UsbInterface(0, 0, "", 255, 0, 0) });
		// Device class, subclass and protocol are all 0, which the app lists as Class=0.
		return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "", "", "1.0",
				new UsbConfiguration[] { configuration }, "", false, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Default());
	}

	static UsbManager usbManager() {
		return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
	}

	/** Every text that the screen shows, one view a line; a spinner shows its items, the chosen one marked. */
	static void screen(View v, StringBuilder out) {
		// A view that is not visible is skipped together with everything inside it.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof Spinner) {
			Spinner s = (Spinner) v;
			for (int i = 0; i < s.getCount(); i++)
				out.append(i == s.getSelectedItemPosition() ? "(*) " : "( ) ").append(s.getItemAtPosition(i)).append('\n');
		} else if (v instanceof TextView) {
			// Button is checked inside the TextView branch because Button extends TextView. A
			// button prints as [text], with (aus) after it when disabled.
			out.append(v instanceof Button ? "[" + ((TextView) v).getText() + (v.isEnabled() ? "]" : "] (aus)")
					: ((TextView) v).getText()).append('\n');
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				screen(((ViewGroup) v).getChildAt(i), out);
		}
	}

	static Button button(View v, String text) {
		// A depth-first search in child order for a visible button with exactly this text; the
		// first match wins, and null means none. The visibility of its parents is not checked.
		if (v instanceof Button && ((Button) v).getText().toString().equals(text) && v.getVisibility() == View.VISIBLE)
			return (Button) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Button b = button(((ViewGroup) v).getChildAt(i), text);
			if (b != null)
				return b;
		}
		return null;
	}

	@Test
	public void run() throws Exception {
		// The reader thread hands lines to the loop through this queue, so the loop never blocks
		// on System.in.
		final BlockingQueue<String> typed = new LinkedBlockingQueue<String>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String line; (line = in.readLine()) != null;)
					typed.add(line.trim());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// END is queued after end of input or a read error, so the loop stops in both cases.
			typed.add(END);
		});
		// A daemon thread, so a reader still blocked on System.in does not keep the JVM running.
		reader.setDaemon(true);
		reader.start();
		ActivityController<main> controller = Robolectric.buildActivity(main.class).setup();
		View content = controller.get().findViewById(android.R.id.content);
		Spinner spinner = controller.get()._spnusb.getObject();
		// The one CAN-BRIDGE that plug and allow both refer to; plugging again updates the same
		// device.
		UsbDevice bridge = device("/dev/bus/usb/001/002", 0x1a86, 0x7523);
		String shown = "";
		int toasts = 0;
		long last = System.nanoTime();
		while (true) {
			// Waits at most 20 ms, so the looper keeps moving while nothing is typed; null means
			// no line arrived.
			String line = typed.poll(20, TimeUnit.MILLISECONDS);
			if (END.equals(line))
				break;
			if ("plug".equals(line)) {
				shadowOf(usbManager()).addOrUpdateUsbDevice(bridge, false);
			} else if (line != null && line.startsWith("plug ")) {
				// The ids are hex, and the second word also names the device: "plug 0403 6001"
				// adds vendor 1027, product 24577 as /dev/bus/usb/001/0403.
				String[] id = line.split("\\s+");
				shadowOf(usbManager()).addOrUpdateUsbDevice(device("/dev/bus/usb/001/" + id[1],
						Integer.parseInt(id[1], 16), Integer.parseInt(id[2], 16)), false);
			} else if ("allow".equals(line)) {
				usbManager().grantPermission(bridge);
				// The pause and resume gives the activity a resume in which it sees the new
				// permission.
				controller.pause().resume();
			} else if (line != null && !line.isEmpty()) {
				int item = -1;
				// A spinner item beats a button with the same text, and of equal items the last
				// one is chosen.
				for (int i = 0; i < spinner.getCount(); i++)
					if (line.equals(spinner.getItemAtPosition(i)))
						item = i;
				Button b = button(content, line);
				if (item >= 0)
					spinner.setSelection(item);
				else if (b == null || !b.isEnabled())
					System.out.println("> no enabled button \"" + line + "\"");
				else
					b.performClick();
			}
			long now = System.nanoTime();
			// Advances looper time by the real time since the last pass, so app timers run at
			// wall-clock speed; a pass that took 35 ms moves the looper 35 ms.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
			last = now;
			StringBuilder s = new StringBuilder();
			screen(content, s);
			if (!s.toString().equals(shown)) {
				shown = s.toString();
				System.out.println("----\n" + shown);
			}
			// Prints one line for each new toast, each with the text of the latest toast.
			for (; toasts < ShadowToast.shownToastCount(); toasts++)
				System.out.println("> Toast: " + ShadowToast.getTextOfLatestToast());
			// Drains every intent started since the last pass.
			for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
				System.out.println("> Intent: " + i.getAction() + " " + i.getData());
		}
		controller.get().finish();
		controller.pause().stop().destroy();
		System.out.println("> closed");
	}
}
