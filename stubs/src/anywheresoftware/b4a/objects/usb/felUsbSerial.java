// Stand-in for the serial link to the USB CAN-BRIDGE adapter, a device these machines lack. The
// adapter answers a serial-number request (0x7B 0xCD) with its identity, taken from the system
// properties bridge.serial (8 hex digits), bridge.dealer, bridge.fw and bridge.hw, and hands every
// other frame back unchanged, as the vehicle side. What it sends arrives later, on the main thread,
// as <event>_dataavailable(bytes).
package anywheresoftware.b4a.objects.usb;

import anywheresoftware.b4a.BA;

public class felUsbSerial {
	public static int BUFFER_READ_SIZE = 16384;
	public static int BUFFER_WRITE_SIZE = 16384;
	private String eventName;
	private Object device;
	private BA ba;

	public void Initialize(String eventName, Object device, int interfaceNumber) {
		this.eventName = eventName.toLowerCase(BA.cul);
		this.device = device;
	}

	public boolean IsInitialized() {
		return device != null;
	}

	// The stand-in's link has no line settings to apply.
	public void setBaudRate(int baudRate) {
	}

	public void setDataBits(int dataBits) {
	}

	public void setStopBits(int stopBits) {
	}

	public void setParity(int parity) {
	}

	public void setFlowControl(int flowControl) {
	}

	public void setDebugMode(boolean debug) {
	}

	public void StartReading(BA ba) {
		this.ba = ba;
	}

	public void Write(byte[] data) {
		final byte[] answer = data.length >= 2 && data[0] == 0x7b && (data[1] & 0xff) == 0xcd ? identity() : data.clone();
		final Object link = device;
		BA.handler.post(new Runnable() {
			public void run() {
				if (ba != null && device == link)
					ba.raiseEvent(felUsbSerial.this, eventName + "_dataavailable", (Object) answer);
			}
		});
	}

	public void Close() {
		device = null;
		ba = null;
	}

	private static byte[] identity() {
		long serial = Long.parseLong(System.getProperty("bridge.serial", "12345678"), 16);
		byte[] f = new byte[14];
		f[0] = 0x7b;
		f[1] = (byte) 0xce;
		for (int i = 0; i < 4; i++)
			f[2 + i] = (byte) (serial >> (24 - 8 * i));
		f[6] = (byte) (int) Integer.decode(System.getProperty("bridge.dealer", "7"));
		f[7] = (byte) (int) Integer.decode(System.getProperty("bridge.fw", "5"));
		f[8] = (byte) (int) Integer.decode(System.getProperty("bridge.hw", "2"));
		return f;
	}
}
