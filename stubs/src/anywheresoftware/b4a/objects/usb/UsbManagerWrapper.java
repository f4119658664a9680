// Replacement for the runtime library's UsbManagerWrapper: the attached USB devices and their
// permissions, read from the system's UsbManager.
package anywheresoftware.b4a.objects.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;

public class UsbManagerWrapper {
	private UsbManager manager;

	public void Initialize() {
		manager = (UsbManager) BA.applicationContext.getSystemService(Context.USB_SERVICE);
	}

	public UsbDeviceWrapper[] GetDevices() {
		ArrayList<UsbDeviceWrapper> list = new ArrayList<UsbDeviceWrapper>();
		for (UsbDevice device : manager.getDeviceList().values()) {
			UsbDeviceWrapper w = new UsbDeviceWrapper();
			w.setObject(device);
			list.add(w);
		}
		return list.toArray(new UsbDeviceWrapper[0]);
	}

	public boolean HasPermission(Object device) {
		return manager.hasPermission((UsbDevice) device);
	}

	/** Shows the system's permission dialog; the answer comes back when the activity resumes. */
	public void RequestPermission(Object device) {
		Context c = BA.applicationContext;
		Intent i = new Intent(c.getPackageName() + ".USB_PERMISSION").setPackage(c.getPackageName());
		manager.requestPermission((UsbDevice) device, PendingIntent.getBroadcast(c, 0, i, PendingIntent.FLAG_IMMUTABLE));
	}

	public static class UsbDeviceWrapper extends AbsObjectWrapper<UsbDevice> {
		public int getVendorId() {
			return getObject().getVendorId();
		}

		public int getProductId() {
			return getObject().getProductId();
		}

		public int getDeviceClass() {
			return getObject().getDeviceClass();
		}
	}
}
