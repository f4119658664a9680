// Replacement for the runtime library's Common keywords that this app calls.
package anywheresoftware.b4a.keywords;

import android.content.Intent;
import android.widget.Toast;

import java.lang.reflect.Method;

import anywheresoftware.b4a.BA;

public class Common {
	/** Set from the display density when the process starts. */
	public static float Density = 1;

	public static int DipToCurrent(int length) {
		return Math.round(length * Density);
	}

	/** Percent of the activity layout's width. */
	public static int PerXToCurrent(float percent, BA ba) {
		return (int) (ba.vg.getWidth() * percent / 100);
	}

	/** Percent of the activity layout's height. */
	public static int PerYToCurrent(float percent, BA ba) {
		return (int) (ba.vg.getHeight() * percent / 100);
	}

	public static double Min(double a, double b) {
		return Math.min(a, b);
	}

	public static char Chr(int code) {
		return (char) code;
	}

	/**
	 * The format is ignored here, unlike the library, which also applies formats such as date and
	 * time.
	 */
	public static String SmartStringFormatter(String format, Object value) {
		return value instanceof Number ? BA.NumberToString(((Number) value).doubleValue()) : String.valueOf(value);
	}

	public static void ToastMessageShow(CharSequence message, boolean longDuration) {
		Toast.makeText(BA.applicationContext, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	public static void StartActivity(BA mine, Object intent) {
		Intent i = (Intent) intent;
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mine.context.startActivity(i);
	}

	/** Calls the sub of the given module with one argument, on the main thread once the current work is done. */
	public static void CallSubDelayed2(BA mine, final Object component, final String sub, final Object argument) {
		BA.handler.post(new Runnable() {
			public void run() {
				try {
					for (Method m : ((Class<?>) component).getDeclaredMethods()) {
						if (m.getName().equalsIgnoreCase("_" + sub)) {
							m.invoke(null, argument);
							return;
						}
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}
}
