// Replacement for the runtime library's ServiceHelper.
package anywheresoftware.b4a.objects;

import android.app.Activity;

import anywheresoftware.b4a.BA;

public class ServiceHelper {
	public static class StarterHelper {
		/**
		 * The starter module of this app has no service to start, so the activity goes on at once:
		 * true tells the caller to run its continuation itself.
		 */
		public static boolean startFromActivity(Activity activity, BA processBA, Runnable continuation,
				boolean isService) {
			return true;
		}
	}
}
