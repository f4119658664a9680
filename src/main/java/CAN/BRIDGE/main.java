/*
 * Bridges a USB serial adapter to a TCP server from an Android activity. When a bridge device
 * appears, the activity sends it a serial-number request over UART. The serial it reads back is
 * sent over HTTP to get a server IP and port. It then reopens the UART, connects a socket, and
 * forwards fixed-size frames both ways, watching them for ignition and server-text messages.
 * Lifecycle code builds one process-wide BA, waits for the first layout, then raises named events
 * (globals, activity_create, activity_resume) that land in the static underscore methods.
 * Connection state lives in static fields; view wrappers hang off mostCurrent. Timers drive USB
 * rescans, serial retries, per-second rates and hiding the warning panel.
 */
package CAN.BRIDGE;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import anywheresoftware.b4a.B4AActivity;
import anywheresoftware.b4a.B4AMenuItem;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.BALayout;
import anywheresoftware.b4a.Msgbox;
import anywheresoftware.b4a.keywords.Bit;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.keywords.Regex;
import anywheresoftware.b4a.keywords.StringBuilderWrapper;
import anywheresoftware.b4a.keywords.constants.Colors;
import anywheresoftware.b4a.keywords.constants.TypefaceWrapper;
import anywheresoftware.b4a.objects.ActivityWrapper;
import anywheresoftware.b4a.objects.ButtonWrapper;
import anywheresoftware.b4a.objects.EditTextWrapper;
import anywheresoftware.b4a.objects.IntentWrapper;
import anywheresoftware.b4a.objects.LabelWrapper;
import anywheresoftware.b4a.objects.PanelWrapper;
import anywheresoftware.b4a.objects.ServiceHelper;
import anywheresoftware.b4a.objects.SocketWrapper;
import anywheresoftware.b4a.objects.SpinnerWrapper;
import anywheresoftware.b4a.objects.Timer;
import anywheresoftware.b4a.objects.ViewWrapper;
import anywheresoftware.b4a.objects.drawable.ColorDrawable;
import anywheresoftware.b4a.objects.usb.UsbManagerWrapper;
import anywheresoftware.b4a.objects.usb.felUsbSerial;
import anywheresoftware.b4a.phone.Phone;
import anywheresoftware.b4a.randomaccessfile.AsyncStreams;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The activity implements B4AActivity so the runtime can hand it menu items. Almost all program
 * logic sits in the static underscore methods below, which are reached through events raised on
 * processBA under their lower-case names, for example "activity_create" reaching _activity_create.
 */
public class main extends Activity implements B4AActivity{
	/**
	 * This is the instance currently in front. onCreate and onResume set it, and onPause clears it
	 * unless dontPause is set. Every static handler reaches its views through this field, so those
	 * handlers dereference it and need it to be non-null when they run.
	 */
	public static main mostCurrent;
	/**
	 * Reset to false by every onCreate and set once WaitForLayout first sees a measured root
	 * layout. It stops the polling runnable from calling afterFirstLayout a second time.
	 */
	static boolean afterFirstLayout;
	/**
	 * True until the first activity_create of the process has been raised. It is passed on as the
	 * FirstTime flag, which _activity_create uses to initialise the USB manager and socket only
	 * once.
	 */
	static boolean isFirst = true;
    /**
     * Guards initializeProcessGlobals so the process-level globals of every module are set up once
     * per process, however many activity instances are created.
     */
    private static boolean processGlobalsRun = false;
	BALayout layout;
	/**
	 * Created by the first onCreate in the process and reused by later instances. Every event,
	 * timer and stream in this file is tied to it.
	 */
	public static BA processBA;
    /**
     * Built per instance in afterFirstLayout and null before that. onResume relies on the null
     * value to tell an instance still waiting for layout from one that is ready.
     */
    BA activityBA;
    ActivityWrapper _activity;
    ArrayList<B4AMenuItem> menuItems;
	public static final boolean fullScreen = false;
	public static final boolean includeTitle = true;
    /**
     * Weak reference to an instance that paused without finishing. The next onCreate finishes it
     * if it is still alive and is a different object, so at most one instance stays around.
     */
    public static WeakReference<Activity> previousOne;
    /**
     * When true, onPause still raises activity_pause but leaves the paused flag and mostCurrent
     * untouched.
     */
    public static boolean dontPause;
    /**
     * Caches whether an activity_keypress handler exists. Null means it has not been looked up
     * yet; the lookup happens on the first key press. onKeyUpSubExist works the same way for
     * activity_keyup.
     */
    private Boolean onKeySubExist = null;
    private Boolean onKeyUpSubExist = null;

    public static Class<?> getObject() {
		return main.class;
	}
	/**
	 * The first call creates processBA and sets the device scale. Later calls finish a leftover
	 * previous instance instead. The activity is then marked paused and given an empty BALayout,
	 * and WaitForLayout is posted after 5 ms when startFromActivity returns true. When it returns
	 * false, wl is only handed to that helper and is not posted here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mostCurrent = this;
        if (processBA == null) {
            processBA = new BA(this.getApplicationContext(), null, null, "CAN.BRIDGE", "CAN.BRIDGE.main");
            processBA.loadHtSubs(this.getClass());
            float deviceScale = getApplicationContext().getResources().getDisplayMetrics().density;
            BALayout.setDeviceScale(deviceScale);
            
        }
        else if (previousOne != null) {
			Activity p = previousOne.get();
			if (p != null && p != this) {
                BA.LogInfo("Killing previous instance (main).");
				p.finish();
			}
		}
        // The paused flag stays set until afterFirstLayout or a ResumeMessage clears it.
        processBA.setActivityPaused(true);
        processBA.runHook("oncreate", this, null);
        
		// The shared activityBA reference is dropped so no earlier instance's BA is reached while
		// this one is still waiting for layout.
		processBA.sharedProcessBA.activityBA = null;
		layout = new BALayout(this);
		setContentView(layout);
		afterFirstLayout = false;
        WaitForLayout wl = new WaitForLayout();
        if (ServiceHelper.StarterHelper.startFromActivity(this, processBA, wl, false))
		    BA.handler.postDelayed(wl, 5);

	}
	/**
	 * Reposts itself every 5 ms until the root layout has a non-zero width. It gives up quietly
	 * once layout is done or when no instance is current, for example because the activity paused
	 * in the meantime.
	 */
	static class WaitForLayout implements Runnable {
		public void run() {
			if (afterFirstLayout || mostCurrent == null)
				return;
			if (mostCurrent.layout.getWidth() == 0) {
				BA.handler.postDelayed(this, 5);
				return;
			}
			// The layout params are pinned to the measured size before any views are added, so the
			// percentage-based positions used in _activity_create are computed against a fixed
			// size.
			mostCurrent.layout.getLayoutParams().height = mostCurrent.layout.getHeight();
			mostCurrent.layout.getLayoutParams().width = mostCurrent.layout.getWidth();
			afterFirstLayout = true;
			mostCurrent.afterFirstLayout();
		}
	}
	/**
	 * Builds the per-instance BA and ActivityWrapper. It then runs process globals, then
	 * per-instance globals, then activity_create and activity_resume, in that order. It returns
	 * early when another instance has become current, both before starting and again after create.
	 */
	private void afterFirstLayout() {
        if (this != mostCurrent)
			return;
		activityBA = new BA(this, layout, processBA, "CAN.BRIDGE", "CAN.BRIDGE.main");
        processBA.sharedProcessBA.activityBA = new WeakReference<BA>(activityBA);
        // View ids restart at zero for each new activity instance.
        ViewWrapper.lastId = 0;
        _activity = new ActivityWrapper(activityBA, "activity");
        Msgbox.isDismissing = false;
        if (BA.isShellModeRuntimeCheck(processBA)) {
			if (isFirst)
				processBA.raiseEvent2(null, true, "SHELL", false);
			processBA.raiseEvent2(null, true, "CREATE", true, "CAN.BRIDGE.main", processBA, activityBA, _activity, Common.Density, mostCurrent);
			_activity.reinitializeForShell(activityBA, "activity");
		}
        // Process globals must exist first: _activity_create calls _initialize on byte builders
        // and Initialize on the manager, and those objects are only created in _process_globals.
        initializeProcessGlobals();		
        initializeGlobals();
        
        BA.LogInfo("** Activity (main) Create " + (isFirst ? "(first time)" : "") + " **");
        processBA.raiseEvent2(null, true, "activity_create", false, isFirst);
		isFirst = false;
		// activity_create may run long enough for another instance to take over; in that case
		// resume is not raised for this one.
		if (this != mostCurrent)
			return;
        processBA.setActivityPaused(false);
        BA.LogInfo("** Activity (main) Resume **");
        processBA.raiseEvent(null, "activity_resume");
        // The menu is invalidated through reflection so that items added during activity_create
        // appear in the options menu.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				Activity.class.getMethod("invalidateOptionsMenu").invoke(this,(Object[]) null);
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
    }
	@Override
	 public void addMenuItem(B4AMenuItem item) {
		if (menuItems == null)
			menuItems = new ArrayList<B4AMenuItem>();
		menuItems.add(item);
	 }
	@Override
	 public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        try {
            if (processBA.subExists("activity_actionbarhomeclick")) {
                Class.forName("android.app.ActionBar").getMethod("setHomeButtonEnabled", boolean.class).invoke(
                    getClass().getMethod("getActionBar").invoke(this), true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
		if (processBA.runHook("oncreateoptionsmenu", this, new Object[] {menu}))
            return true;
		if (menuItems == null)
			return false;
		for (B4AMenuItem bmi : menuItems) {
            MenuItem mi = menu.add(bmi.title);
            if (bmi.drawable != null)
			    mi.setIcon(bmi.drawable);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				try {
                    if (bmi.addToBar) {
				        MenuItem.class.getMethod("setShowAsAction", int.class).invoke(mi, MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    }
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
            // The event name is lower-cased with BA.cul so it matches the lower-case handler
            // names.
            mi.setOnMenuItemClickListener(new B4AMenuItemsClickListener(bmi.eventName.toLowerCase(BA.cul)));
        }
        
		return true;
	 }
    /**
     * Raises the item's click event with the item title as sender and always reports the click as
     * consumed.
     */
    private class B4AMenuItemsClickListener implements MenuItem.OnMenuItemClickListener {
    	private final String eventName;
    	public B4AMenuItemsClickListener(String eventName) {
    		this.eventName = eventName;
    	}
    	public boolean onMenuItemClick(MenuItem item) {
    		processBA.raiseEventFromUI(item.getTitle(), eventName + "_click");
            return true;
    	}
    }
 @Override
 public boolean onOptionsItemSelected(MenuItem item) {
    // Only the action-bar home item is handled here; every other item goes to the platform
    // default.
    if (item.getItemId() == android.R.id.home) {
        processBA.raiseEvent(null, "activity_actionbarhomeclick");
        return true;
    }
    else
        return super.onOptionsItemSelected(item); 
}
@Override
 public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    processBA.runHook("onprepareoptionsmenu", this, new Object[] {menu});
    return true;
    
 }
 protected void onStart() {
    super.onStart();
    processBA.runHook("onstart", this, null);
}
 protected void onStop() {
    super.onStop();
    processBA.runHook("onstop", this, null);
}
    public void onWindowFocusChanged(boolean hasFocus) {
       super.onWindowFocusChanged(hasFocus);
       // The event is raised only when a handler exists, so apps without one pay no dispatch cost.
       if (processBA.subExists("activity_windowfocuschanged"))
           processBA.raiseEvent2(null, true, "activity_windowfocuschanged", false, hasFocus);
    }
	/**
	 * Runs activity_keypress for one key. A null or true result counts as handled. A false result
	 * for Back finishes the activity. For any other key, false lets the platform handle it.
	 */
	private class HandleKeyDelayed implements Runnable {
		int keyCode;
		public void run() {
			runDirectly(keyCode);
		}
		public boolean runDirectly(int keyCode) {
			Boolean res =  (Boolean)processBA.raiseEvent2(_activity, false, "activity_keypress", false, keyCode);
			if (res == null || res == true) {
                return true;
            }
            else if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish();
				return true;
			}
			return false;
		}
		
	}
    @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (processBA.runHook("onkeydown", this, new Object[] {keyCode, event}))
            return true;
		if (onKeySubExist == null)
			onKeySubExist = processBA.subExists("activity_keypress");
		if (onKeySubExist) {
			// On Jelly Bean MR2 and later, Back is always reported as consumed at once, and the
			// keypress event runs later from the handler. The platform's own Back handling never
			// runs for it; the activity closes only through finish() in runDirectly.
			if (keyCode == KeyEvent.KEYCODE_BACK &&
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				HandleKeyDelayed hk = new HandleKeyDelayed();
				hk.keyCode = keyCode;
				BA.handler.post(hk);
				return true;
			}
			else {
				if (new HandleKeyDelayed().runDirectly(keyCode))
					return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	 public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (processBA.runHook("onkeyup", this, new Object[] {keyCode, event}))
            return true;
		if (onKeyUpSubExist == null)
			onKeyUpSubExist = processBA.subExists("activity_keyup");
		if (onKeyUpSubExist) {
			// A null result from the event is treated the same as true, so the key-up is consumed.
			Boolean res =  (Boolean)processBA.raiseEvent2(_activity, false, "activity_keyup", false, keyCode);
			if (res == null || res == true)
                return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	@Override
	public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this newest intent rather than the
		// launching one.
		this.setIntent(intent);
        processBA.runHook("onnewintent", this, new Object[] {intent});
	}
    @Override 
	public void onPause() {
		super.onPause();
        if (_activity == null)
            return;
        if (this != mostCurrent) {
        return;
        }
		Msgbox.dismiss(true);
        if (!dontPause)
            BA.LogInfo("** Activity (main) Pause, UserClosed = " + activityBA.activity.isFinishing() + " **");
        else
            BA.LogInfo("** Activity (main) Pause event (activity is not paused). **");
        if (mostCurrent != null)
              processBA.raiseEvent2(_activity, true, "activity_pause", false, activityBA.activity.isFinishing());		
        if (!dontPause) {
            processBA.setActivityPaused(true);
            mostCurrent = null;
        }

        // Only an instance that is not finishing is remembered, so the next onCreate can finish
        // it.
        if (!activityBA.activity.isFinishing())
			previousOne = new WeakReference<Activity>(this);
        Msgbox.isDismissing = false;
        processBA.runHook("onpause", this, null);
	}
	  @Override
	  public void onDestroy() {
        super.onDestroy();
       	// The reference is cleared on any destroy, so a later onCreate has no previous instance to
       	// finish.
       	previousOne = null;
        processBA.runHook("ondestroy", this, null);
	}

@Override
	public void onResume() {
        super.onResume();
		mostCurrent = this; 
        Msgbox.isDismissing = false;
        // The first resume after creation is raised by afterFirstLayout, so posting a
        // ResumeMessage here would raise it twice.
        if (activityBA != null) { //will be null during activity create (which waits for AfterLayout).
        	ResumeMessage rm = new ResumeMessage(mostCurrent);
        	BA.handler.post(rm);
        }
        processBA.runHook("onresume", this, null);
	}
    /**
     * Posted from onResume. When it runs, it raises activity_resume only if the same instance is
     * still current. An activity that paused again, or was replaced before the post ran, is
     * skipped.
     */
    private static class ResumeMessage implements Runnable {
    	private final WeakReference<Activity> activity;
    	public ResumeMessage(Activity activity) {
    		this.activity = new WeakReference<Activity>(activity);
    	}
		public void run() {
			main mc = mostCurrent;
			
			if (mc == null || mc != activity.get())
				return;
			processBA.setActivityPaused(false);
            BA.LogInfo("** Activity (main) Resume **");
            // Checked again after logging in case mostCurrent changed in the meantime.
            if (mc != mostCurrent)
                return;
		    processBA.raiseEvent(mc._activity, "activity_resume", (Object[])null);
		}
    }
	 @Override
		protected void onActivityResult(int requestCode, int resultCode,
		    Intent data) {
          // The result goes to processBA first; the hook then receives only the request and result
          // codes, not the data intent.
          processBA.onActivityResult(requestCode, resultCode, data);
          processBA.runHook("onactivityresult", this, new Object[] {requestCode, resultCode});
	}

	/**
	 * Raises the "globals" event, which lands in _globals and creates fresh view wrappers for the
	 * current instance.
	 */
	private static void initializeGlobals() {
		processBA.raiseEvent2(null, true, "globals", false, (Object[])null);
	}
    public void onRequestPermissionsResult(int requestCode, String permissions[],
        int[] grantResults) {
        // grantResults is read with the same index as permissions, so the two arrays are expected
        // to match in length.
        for (int i = 0;i < permissions.length;i++) {
			Object[] o;
			// One event is raised per permission.
			if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
				o = new Object[] {permissions[i], true};
			else
				o = new Object[] {permissions[i], false};
		    processBA.raiseEventFromDifferentThread(null,null, 0, "activity_permissionresult", true, o);			
        }
        
    }

/**
 * True while an instance is in front, meaning mostCurrent is set between onResume and a normal
 * onPause.
 */
public static boolean isAnyActivityVisible() {
    return mostCurrent != null;
}

/**
 * Module globals run in a fixed order: this activity first, then starter, b4xcollections and
 * httputils2service. The flag is set before they run, so a failure is rethrown as a
 * RuntimeException and is not retried on later calls.
 */
public static void initializeProcessGlobals() {
    if (processGlobalsRun == false) {
        processGlobalsRun = true;
        try {
            _process_globals();
            starter._process_globals();
            b4xcollections._process_globals();
            httputils2service._process_globals();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

/**
 * The single UART used both for the serial-number query and for bridging. It is reopened by
 * _connectuartonly and _startusbandtcp, and its data events use the prefix "serial".
 */
public static felUsbSerial _usbserial = null;
public static UsbManagerWrapper _manager = null;
/**
 * Device snapshot from the last _populateusblist. Spinner entry i matches element i, except when
 * the array is empty: the spinner then holds one placeholder entry with no device behind it.
 */
public static UsbManagerWrapper.UsbDeviceWrapper[] _usbdevices = null;
/**
 * The socket's events use the prefix "Sock", so the connect result arrives in _sock_connected.
 */
public static SocketWrapper _sock = null;
public static AsyncStreams _astreamtcp = null;
/**
 * Frame size in bytes, set to 14 in _process_globals. Both receive buffers are cut into chunks of
 * exactly this size, and outgoing requests are built with it.
 */
public static int _frame_len = 0;
/**
 * Holds UART bytes until a whole frame has arrived. _tcpbb does the same for bytes from the
 * server.
 */
public static b4xbytesbuilder _usbbb = null;
public static b4xbytesbuilder _tcpbb = null;
/**
 * Filled by _jobdone from the HTTP reply. _connectall refuses to connect while the IP is empty or
 * the port is 0.
 */
public static String _serverip = "";
public static int _serverport = 0;
public static int _serverbaud = 0;
/**
 * True while a USB permission request is outstanding. _activity_resume finishes the deferred
 * action once permission is held, and _pendingusbforsn chooses between the serial-only UART path
 * and the full USB+TCP connect.
 */
public static boolean _pendingusbconnect = false;
public static int _selectedusbindex = 0;
public static boolean _pendingusbforsn = false;
/**
 * True only between a successful _sock_connected and the next disconnect, error or termination.
 * The heartbeat and button state depend on it.
 */
public static boolean _isconnected = false;
/**
 * True from a serial-number request until a valid reply, the retry limit, a reconnect or a
 * disconnect. While it is true, incoming UART frames are checked for the serial reply.
 */
public static boolean _waitingforserial = false;
/**
 * Counts tLed ticks; every fourth tick resets it and rescans USB.
 */
public static int _usbscancounter = 0;
/**
 * Bridge presence seen by the previous scan. A change from false to true starts the automatic
 * serial-number read.
 */
public static boolean _lastcanbridgepresent = false;

public Common __c = null;
public EditTextWrapper _txtserial = null;
public ButtonWrapper _btnconnect = null;
public ButtonWrapper _btndisconnect = null;
public LabelWrapper _lblstatus = null;
public LabelWrapper _lblstatusicon = null;
public SpinnerWrapper _spnusb = null;
public LabelWrapper _lbltitle = null;
public LabelWrapper _lblsectionusb = null;
public LabelWrapper _lblsectionconn = null;
public LabelWrapper _lblrx = null;
public LabelWrapper _lbltx = null;
public Timer _tled = null;
public Timer _theartbeat = null;
public static int _hbphase = 0;
public Phone.PhoneWakeState _pws = null;
/**
 * Cumulative counters since the last _startusbandtcp. _rxframes counts frames cut from the UART,
 * and _txframes counts server frames written to the UART. The "lastsec" values are the counters as
 * they stood at the previous heartbeat tick.
 */
public static long _rxframes = 0L;
public static long _txframes = 0L;
public static long _lastrxframes = 0L;
public static long _lasttxframes = 0L;
public static long _rxframeslastsec = 0L;
public static long _txframeslastsec = 0L;
public static long _rxpersec = 0L;
public static long _txpersec = 0L;
public ButtonWrapper _btndiag = null;
public Timer _tserialretry = null;
public static int _serialretrycount = 0;
/**
 * Base and active background colours for the RX and TX labels. They are set in _activity_create,
 * and the active colour is used whenever a rate is above zero.
 */
public static int _rxbasecolor = 0;
public static int _rxactivecolor = 0;
public static int _txbasecolor = 0;
public static int _txactivecolor = 0;
public PanelWrapper _pnlignition = null;
public LabelWrapper _lblignitionicon = null;
public LabelWrapper _lblignitiontext = null;
public Timer _tignition = null;
/**
 * Dealer number and controller firmware and hardware versions from the serial reply. -1 means
 * unknown and is shown as "k.A.".
 */
public static int _dealernumber = 0;
public static int _ctrlfwversion = 0;
public static int _ctrlhwversion = 0;
public PanelWrapper _pnlctrlinfo = null;
public LabelWrapper _lblctrlinfotitle = null;
public LabelWrapper _lblctrlinfodealer = null;
public LabelWrapper _lblctrlinfofw = null;
public LabelWrapper _lblctrlinfohw = null;
/**
 * Collects server text across several 0x66 frames until a zero byte ends the message.
 */
public StringBuilderWrapper _servertextbuffer = null;
public starter _starter = null;
public b4xcollections _b4xcollections = null;
public httputils2service _httputils2service = null;

/**
 * Lays out every view by absolute position, in dips, using a running _top. It then starts the 250
 * ms tLed timer and leaves the other timers off. The USB manager and socket are initialised only
 * when FirstTime is true. The closing list scan can already start an automatic serial read, so the
 * views must exist before it runs.
 */
public static String  _activity_create(boolean _firsttime) throws Exception{
int _margin = 0;
int _width = 0;
int _top = 0;
int _halfwidth = 0;
int _rightleft = 0;
int _iconwidth = 0;
int _ignheight = 0;
int _igniconwidth = 0;
int _infoheight = 0;
int _infotop = 0;
ColorDrawable _ignbg = null;
ColorDrawable _infobg = null;
mostCurrent._activity.setColor(Colors.RGB(245, 245, 245));
mostCurrent._lbltitle.Initialize(mostCurrent.activityBA, "");
mostCurrent._txtserial.Initialize(mostCurrent.activityBA, "txtSerial");
mostCurrent._btnconnect.Initialize(mostCurrent.activityBA, "btnConnect");
mostCurrent._btndisconnect.Initialize(mostCurrent.activityBA, "btnDisconnect");
mostCurrent._lblstatus.Initialize(mostCurrent.activityBA, "");
mostCurrent._lblstatusicon.Initialize(mostCurrent.activityBA, "");
mostCurrent._spnusb.Initialize(mostCurrent.activityBA, "spnUsb");
mostCurrent._lblrx.Initialize(mostCurrent.activityBA, "");
mostCurrent._lbltx.Initialize(mostCurrent.activityBA, "");
mostCurrent._lblsectionusb.Initialize(mostCurrent.activityBA, "");
mostCurrent._lblsectionconn.Initialize(mostCurrent.activityBA, "");
mostCurrent._btndiag.Initialize(mostCurrent.activityBA, "btnDiag");
mostCurrent._btndiag.setText(BA.ObjectToCharSequence("Diagnoseanfrage senden"));
mostCurrent._btndiag.setVisible(false);
mostCurrent._btndiag.setEnabled(false);
_rxbasecolor = Colors.RGB(25, 118, 210);
_rxactivecolor = Colors.RGB(67, 160, 71);
_txbasecolor = Colors.RGB(25, 118, 210);
_txactivecolor = Colors.RGB(239, 108, 0);
mostCurrent._lbltitle.setText(BA.ObjectToCharSequence("VENDOR.EXAMPLE CAN-BRIDGE"));
mostCurrent._lbltitle.setTextSize(24.0F);
mostCurrent._lbltitle.setGravity(Gravity.CENTER_HORIZONTAL);
mostCurrent._lbltitle.setTextColor(Colors.RGB(33, 33, 33));
mostCurrent._lblsectionusb.setText(BA.ObjectToCharSequence("1. USB-Adapter"));
mostCurrent._lblsectionusb.setTextSize(15.0F);
mostCurrent._lblsectionusb.setTextColor(Colors.RGB(55, 71, 79));
mostCurrent._lblsectionconn.setText(BA.ObjectToCharSequence("2. Verbindung"));
mostCurrent._lblsectionconn.setTextSize(15.0F);
mostCurrent._lblsectionconn.setTextColor(Colors.RGB(55, 71, 79));
mostCurrent._btnconnect.setText(BA.ObjectToCharSequence("Verbinden"));
mostCurrent._btndisconnect.setText(BA.ObjectToCharSequence("Trennen"));
mostCurrent._lblstatus.setTextSize(15.0F);
mostCurrent._lblstatus.setTextColor(Colors.RGB(55, 71, 79));
mostCurrent._lblstatus.setGravity(Gravity.CENTER_VERTICAL);
mostCurrent._lblstatusicon.setText(BA.ObjectToCharSequence("●"));
mostCurrent._lblstatusicon.setTextSize(22.0F);
mostCurrent._lblstatusicon.setGravity(Gravity.CENTER);
mostCurrent._lblrx.setText(BA.ObjectToCharSequence("RX"));
mostCurrent._lbltx.setText(BA.ObjectToCharSequence("TX"));
mostCurrent._lblrx.setGravity(Gravity.CENTER);
mostCurrent._lbltx.setGravity(Gravity.CENTER);
mostCurrent._lblrx.setTextSize(18.0F);
mostCurrent._lbltx.setTextSize(18.0F);
mostCurrent._lblrx.setColor(_rxbasecolor);
mostCurrent._lbltx.setColor(_txbasecolor);
mostCurrent._lblrx.setTextColor(Colors.White);
mostCurrent._lbltx.setTextColor(Colors.White);
mostCurrent._txtserial.setHint("Seriennummer wird automatisch gelesen");
mostCurrent._txtserial.setTextColor(Colors.Black);
mostCurrent._txtserial.setColor(Colors.White);
mostCurrent._txtserial.setEnabled(false);
mostCurrent._spnusb.setPrompt(BA.ObjectToCharSequence("USB CAN-Bridge wählen"));
// Timer periods are 250 ms for the USB scan tick, 1000 ms for the heartbeat, 2000 ms for serial
// retries and 8000 ms before the warning panel hides.
mostCurrent._tled.Initialize(processBA, "tLed", 250L);
mostCurrent._tled.setEnabled(true);
mostCurrent._theartbeat.Initialize(processBA, "tHeartbeat", 1000L);
mostCurrent._theartbeat.setEnabled(false);
mostCurrent._tserialretry.Initialize(processBA, "tSerialRetry", 2000L);
mostCurrent._tserialretry.setEnabled(false);
_serialretrycount = 0;
_usbscancounter = 0;
_lastcanbridgepresent = false;
_isconnected = false;
mostCurrent._pnlignition.Initialize(mostCurrent.activityBA, "");
mostCurrent._lblignitionicon.Initialize(mostCurrent.activityBA, "");
mostCurrent._lblignitiontext.Initialize(mostCurrent.activityBA, "");
_ignbg = new ColorDrawable();
_ignbg.Initialize2(Colors.RGB(255, 230, 230), Common.DipToCurrent(14), Colors.RGB(245, 158, 11), Common.DipToCurrent(2));
mostCurrent._pnlignition.setBackground(_ignbg.getObject());
mostCurrent._lblignitionicon.setText(BA.ObjectToCharSequence("⚠"));
mostCurrent._lblignitionicon.setTextSize(34.0F);
mostCurrent._lblignitionicon.setTextColor(Colors.RGB(180, 83, 9));
mostCurrent._lblignitionicon.setGravity(Gravity.CENTER);
mostCurrent._lblignitiontext.setTextSize(17.0F);
mostCurrent._lblignitiontext.setTextColor(Colors.RGB(180, 0, 0));
mostCurrent._lblignitiontext.setTypeface(TypefaceWrapper.DEFAULT_BOLD);
mostCurrent._lblignitiontext.setGravity(Bit.Or(Gravity.CENTER_VERTICAL, Gravity.LEFT));
mostCurrent._pnlignition.setVisible(false);
mostCurrent._tignition.Initialize(processBA, "tIgnition", 8000L);
mostCurrent._tignition.setEnabled(false);
// These start at -1 so the info panel shows "k.A." until a serial reply supplies real values.
_dealernumber = -1;
_ctrlfwversion = -1;
_ctrlhwversion = -1;
_margin = Common.DipToCurrent(12);
_width = Common.PerXToCurrent(100.0F, mostCurrent.activityBA) - _margin * 2;
mostCurrent._activity.AddView(mostCurrent._lbltitle.getObject(), _margin, _margin, _width, Common.DipToCurrent(44));
_top = _margin + Common.DipToCurrent(50);
mostCurrent._activity.AddView(mostCurrent._lblsectionusb.getObject(), _margin, _top, _width, Common.DipToCurrent(22));
_top = _top + Common.DipToCurrent(24);
mostCurrent._activity.AddView(mostCurrent._spnusb.getObject(), _margin, _top, _width, Common.DipToCurrent(44));
_top = _top + Common.DipToCurrent(52);
mostCurrent._activity.AddView(mostCurrent._lblsectionconn.getObject(), _margin, _top, _width, Common.DipToCurrent(22));
_top = _top + Common.DipToCurrent(24);
mostCurrent._activity.AddView(mostCurrent._txtserial.getObject(), _margin, _top, _width, Common.DipToCurrent(44));
_top = _top + Common.DipToCurrent(50);
// Two columns split the width around one margin gap. On a 360-dip-wide screen, _width is
// 360-24=336 and _halfwidth is (336-12)/2=162. The right column then starts at 12+162+12=186 and
// ends at 348, which leaves the 12-dip margin.
_halfwidth = (int) ((_width - _margin) / 2.0);
mostCurrent._activity.AddView(mostCurrent._btnconnect.getObject(), _margin, _top, _halfwidth, Common.DipToCurrent(50));
_rightleft = _margin + _halfwidth + _margin;
mostCurrent._activity.AddView(mostCurrent._btndisconnect.getObject(), _rightleft, _top, _halfwidth, Common.DipToCurrent(50));
_top = _top + Common.DipToCurrent(56);
_iconwidth = Common.DipToCurrent(24);
mostCurrent._activity.AddView(mostCurrent._lblstatusicon.getObject(), _margin, _top, _iconwidth, Common.DipToCurrent(46));
mostCurrent._activity.AddView(mostCurrent._lblstatus.getObject(), _margin + _iconwidth + Common.DipToCurrent(4), _top,
        _width - _iconwidth - Common.DipToCurrent(4), Common.DipToCurrent(46));
_top = _top + Common.DipToCurrent(52);
mostCurrent._activity.AddView(mostCurrent._lblrx.getObject(), _margin, _top, _halfwidth, Common.DipToCurrent(46));
mostCurrent._activity.AddView(mostCurrent._lbltx.getObject(), _rightleft, _top, _halfwidth, Common.DipToCurrent(46));
_top = _top + Common.DipToCurrent(60);
_ignheight = Common.DipToCurrent(72);
_igniconwidth = Common.DipToCurrent(60);
mostCurrent._activity.AddView(mostCurrent._pnlignition.getObject(), _margin, _top, _width, _ignheight);
mostCurrent._pnlignition.AddView(mostCurrent._lblignitionicon.getObject(), Common.DipToCurrent(0),
        Common.DipToCurrent(0), _igniconwidth, _ignheight);
mostCurrent._pnlignition.AddView(mostCurrent._lblignitiontext.getObject(), _igniconwidth + Common.DipToCurrent(8),
        Common.DipToCurrent(0), _width - _igniconwidth - Common.DipToCurrent(8), _ignheight);
_top = _top + _ignheight + Common.DipToCurrent(14);
mostCurrent._activity.AddView(mostCurrent._btndiag.getObject(), _margin, _top, _width, Common.DipToCurrent(50));
mostCurrent._pnlctrlinfo.Initialize(mostCurrent.activityBA, "");
_infobg = new ColorDrawable();
_infobg.Initialize2(Colors.RGB(207, 216, 220), Common.DipToCurrent(10), Colors.RGB(96, 125, 139), Common.DipToCurrent(1));
mostCurrent._pnlctrlinfo.setBackground(_infobg.getObject());
mostCurrent._lblctrlinfotitle.Initialize(mostCurrent.activityBA, "");
mostCurrent._lblctrlinfodealer.Initialize(mostCurrent.activityBA, "");
mostCurrent._lblctrlinfofw.Initialize(mostCurrent.activityBA, "");
mostCurrent._lblctrlinfohw.Initialize(mostCurrent.activityBA, "");
mostCurrent._lblctrlinfotitle.setText(BA.ObjectToCharSequence("Controller-Informationen"));
mostCurrent._lblctrlinfotitle.setTextSize(12.0F);
mostCurrent._lblctrlinfotitle.setTextColor(Colors.RGB(33, 33, 33));
mostCurrent._lblctrlinfotitle.setTypeface(TypefaceWrapper.DEFAULT_BOLD);
mostCurrent._lblctrlinfodealer.setTextSize(11.0F);
mostCurrent._lblctrlinfodealer.setTextColor(Colors.RGB(33, 33, 33));
mostCurrent._lblctrlinfofw.setTextSize(11.0F);
mostCurrent._lblctrlinfofw.setTextColor(Colors.RGB(33, 33, 33));
mostCurrent._lblctrlinfohw.setTextSize(11.0F);
mostCurrent._lblctrlinfohw.setTextColor(Colors.RGB(33, 33, 33));
_infoheight = Common.DipToCurrent(80);
// The info panel is anchored to the bottom: its top is the full height minus the margin minus its
// 80-dip height.
_infotop = Common.PerYToCurrent(100.0F, mostCurrent.activityBA) - _margin - _infoheight;
mostCurrent._activity.AddView(mostCurrent._pnlctrlinfo.getObject(), _margin, _infotop, _width, _infoheight);
mostCurrent._pnlctrlinfo.AddView(mostCurrent._lblctrlinfotitle.getObject(), Common.DipToCurrent(8),
        Common.DipToCurrent(4), _width - Common.DipToCurrent(16), Common.DipToCurrent(20));
mostCurrent._pnlctrlinfo.AddView(mostCurrent._lblctrlinfodealer.getObject(), Common.DipToCurrent(8),
        Common.DipToCurrent(24), _width - Common.DipToCurrent(16), Common.DipToCurrent(16));
mostCurrent._pnlctrlinfo.AddView(mostCurrent._lblctrlinfofw.getObject(), Common.DipToCurrent(8),
        Common.DipToCurrent(40), _width - Common.DipToCurrent(16), Common.DipToCurrent(16));
mostCurrent._pnlctrlinfo.AddView(mostCurrent._lblctrlinfohw.getObject(), Common.DipToCurrent(8),
        Common.DipToCurrent(56), _width - Common.DipToCurrent(16), Common.DipToCurrent(16));
// The byte builders created in _process_globals are reset here so no partial frame from an earlier
// instance survives.
_usbbb._initialize(processBA);
_tcpbb._initialize(processBA);
_waitingforserial = false;
_pendingusbforsn = false;
mostCurrent._btndiag.setVisible(false);
mostCurrent._btndiag.setEnabled(false);
mostCurrent._servertextbuffer.Initialize();
if (_firsttime) { 
_manager.Initialize();
_sock.Initialize("Sock");
 };
// The scan runs after all views exist, because it can trigger _autoreadserial, which reads
// txtSerial and writes to the status label.
_populateusblist();
_updatebuttons();
_updatestatusindicator();
_updatecontrollerinfodisplay();
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("CAN-BRIDGE anstecken – Seriennummer wird automatisch gelesen."));
return "";
}
/**
 * The wake lock is released only when the user closes the activity; an ordinary pause keeps it.
 */
public static String  _activity_pause(boolean _userclosed) throws Exception{
if (_userclosed) { 
mostCurrent._pws.ReleaseKeepAlive();
 };
return "";
}
/**
 * Rescans USB and takes the wake lock again with KeepAlive. It then finishes any deferred USB
 * action if permission is now held for the remembered device. Permission is only polled here, not
 * received through a callback, so a request that is still unanswered stays pending until a later
 * resume.
 */
public static String  _activity_resume() throws Exception{
UsbManagerWrapper.UsbDeviceWrapper _d = null;
_populateusblist();
mostCurrent._pws.KeepAlive(processBA,true);
if (_pendingusbconnect && _usbdevices.length>0) { 
// _selectedusbindex was chosen before the permission request, and the device list may have changed
// since, so the index is checked against the fresh scan.
if (_selectedusbindex>=0 && _selectedusbindex<_usbdevices.length) { 
_d = _usbdevices[_selectedusbindex];
if (_manager.HasPermission(_d.getObject())) { 
_pendingusbconnect = false;
if (_pendingusbforsn) { 
_logmsg("Permission für SN-UART erhalten, verbinde UART only...");
_pendingusbforsn = false;
_connectuartonly(_d);
_sendserialnumberrequest();
 }else {
_logmsg("Permission für normalen Connect erhalten, starte USB+TCP...");
_startusbandtcp(_d);
 };
 };
 };
 };
return "";
}
/**
 * A stream error only updates state and UI: the heartbeat stops and the buttons fall back to the
 * disconnected layout.
 */
public static String  _astreamtcp_error() throws Exception{
_isconnected = false;
mostCurrent._theartbeat.setEnabled(false);
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("TCP-Fehler."));
_logmsg("AStreamTCP_Error aufgetreten.");
_updatebuttons();
_updatestatusindicator();
return "";
}
/**
 * Appends the bytes and handles every complete 14-byte frame; any leftover stays buffered for the
 * next call. For example, 30 new bytes on an empty buffer give two frames and keep 2 bytes. Every
 * frame is forwarded to the UART when it is open, including ignition and text frames.
 */
public static String  _astreamtcp_newdata(byte[] _buffer) throws Exception{
byte[] _frame = null;
int _header = 0;
int _id = 0;
_logmsg("AStreamTCP_NewData: "+BA.NumberToString(_buffer.length)+" Bytes empfangen.");
_tcpbb._append(_buffer);
while (_tcpbb._getlength()>=_frame_len) {
_frame = _tcpbb._subarray2(0,_frame_len);
_tcpbb._remove(0,_frame_len);
_logframe("TCP RX",_frame);
_header = Bit.And(0xff,_frame[0]);
_id = Bit.And(0xff,_frame[1]);
// 0x7B frame header; 0x64 ignition on, 0x65 ignition off, 0x66 server text
if (_header==0x7b) { 
// switchObjectToInt returns the position of the matching value, so 0x64 gives case 0 and 0x66
// gives case 2. Any other id matches no case and is only forwarded.
switch (BA.switchObjectToInt(_id,0x64,0x65,0x66)) {
case 0: {
_showignitionmessage("Bitte Zündung einschalten!");
 break; }
case 1: {
_showignitionmessage("Bitte Zündung ausschalten!");
 break; }
case 2: {
_handleservertextframe(_frame);
 break; }
}
;
 };
if (_usbserial.IsInitialized()) { 
_usbserial.Write(_frame);
_txframes = _txframes+1;
_logframe("UART TX (via TCP)",_frame);
 };
 }
;
return "";
}
/**
 * Handled like an error, but with its own status text.
 */
public static String  _astreamtcp_terminated() throws Exception{
_isconnected = false;
mostCurrent._theartbeat.setEnabled(false);
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("TCP-Verbindung beendet."));
_logmsg("AStreamTCP_Terminated: Verbindung beendet.");
_updatebuttons();
_updatestatusindicator();
return "";
}
/**
 * Starts a serial read only for a valid index while not connected, not already waiting, and with
 * an empty serial field. A serial already shown is therefore not read again. Without permission,
 * the request is deferred to _activity_resume with the serial-only flag set.
 */
public static String  _autoreadserial(int _index) throws Exception{
UsbManagerWrapper.UsbDeviceWrapper _d = null;
if (_index<0 || _index>=_usbdevices.length) { 
return "";};
if (_isconnected) { 
return "";};
if (_waitingforserial) { 
return "";};
if ((mostCurrent._txtserial.getText().trim()).equals("") == false) { 
return "";};
_selectedusbindex = _index;
_d = _usbdevices[_selectedusbindex];
if (_manager.HasPermission(_d.getObject())==false) { 
_pendingusbconnect = true;
_pendingusbforsn = true;
_manager.RequestPermission(_d.getObject());
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("Bitte USB-Berechtigung bestätigen..."));
_logmsg("USB Permission für SN (Auto) angefordert.");
_updatestatusindicator();
return "";
 };
_pendingusbforsn = false;
_connectuartonly(_d);
_sendserialnumberrequest();
return "";
}
/**
 * The diagnostics button is hidden first, because a connect attempt starts from the serial lookup
 * and the button only reappears after a new serial reply.
 */
public static String  _btnconnect_click() throws Exception{
mostCurrent._btndiag.setVisible(false);
mostCurrent._btndiag.setEnabled(false);
_resolveidandconnect();
return "";
}
/**
 * Opens a web request for the serial shown in txtSerial, passing the dealer number as two hex
 * digits. The dealer part is left empty when the dealer is unknown (negative). The URL goes out in
 * a VIEW intent, so another app opens it.
 */
public static String  _btndiag_click() throws Exception{
String _serial = "";
String _dealerhex = "";
String _url = "";
IntentWrapper _i = null;
_serial = mostCurrent._txtserial.getText().trim();
if ((_serial).equals("")) { 
Common.ToastMessageShow(BA.ObjectToCharSequence("Keine Seriennummer verfügbar."),false);
return "";
 };
if (_dealernumber>=0) { 
// Example: a dealer number of 10 gives "0A".
_dealerhex = _bytetohex((byte) (_dealernumber));
 };
_url = "https://can.vendor.example/anfrage.php?"+"SERIAL="+_serial+"&DEALER="+_dealerhex;
_i = new IntentWrapper();
_i.Initialize("android.intent.action.VIEW",_url);
Common.StartActivity(processBA,_i.getObject());
return "";
}
public static String  _btndisconnect_click() throws Exception{
_disconnectall();
return "";
}
/**
 * Masks the byte to 0..255 and formats it as two upper-case hex digits. Byte -1 becomes 255, then
 * "ff", then "FF". Byte 5 becomes "5", then "05".
 */
public static String  _bytetohex(byte _b) throws Exception{
String _s = "";
_s = Bit.ToHexString(Bit.And(0xff,_b));
_s = _s.toUpperCase();
if (_s.length()==1) { 
_s = "0"+_s;};
if (_s.length()>2) { 
_s = _s.substring(_s.length()-2);};
return _s;
}
/**
 * Checks in order that server data exists, that a USB device exists (rescanning once), and that
 * the spinner index is valid. Each failure updates the status and stops. The device is taken from
 * the spinner's current index, and without permission the connect is deferred to _activity_resume.
 */
public static String  _connectall() throws Exception{
UsbManagerWrapper.UsbDeviceWrapper _d = null;
int _idx = 0;
if ((_serverip).equals("") || _serverport==0) { 
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("Keine gültigen Serverdaten. Erst ID auflösen."));
_logmsg("ConnectAll abgebrochen: fehlende Serverdaten.");
_updatebuttons();
_updatestatusindicator();
return "";
 };
// One rescan is tried before giving up, in case a device was plugged in since the last tick.
if (_usbdevices.length==0) { 
_populateusblist();
if (_usbdevices.length==0) { 
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("Kein USB-Gerät"));
_logmsg("ConnectAll: kein USB-Gerät gefunden.");
_updatebuttons();
_updatestatusindicator();
return "";
 };
 };
_idx = mostCurrent._spnusb.getSelectedIndex();
if (_idx<0 || _idx>=_usbdevices.length) { 
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("Bitte USB-Gerät auswählen."));
_logmsg("ConnectAll: kein gültiger USB-Index ausgewählt.");
_updatebuttons();
_updatestatusindicator();
return "";
 };
_selectedusbindex = _idx;
_d = _usbdevices[_selectedusbindex];
_logmsg("ConnectAll: ausgewähltes USB-Gerät: VID="+Common.SmartStringFormatter("",_d.getVendorId())+", PID="+Common.SmartStringFormatter("",_d.getProductId()));
// _pendingusbforsn is cleared so the deferred action is the full USB+TCP connect, not the serial
// query.
if (_manager.HasPermission(_d.getObject())==false) { 
_pendingusbconnect = true;
_pendingusbforsn = false;
_manager.RequestPermission(_d.getObject());
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("Bitte USB-Berechtigung bestätigen..."));
_logmsg("USB-Berechtigung für ConnectAll angefordert.");
_updatestatusindicator();
return "";
 };
_pendingusbconnect = false;
_startusbandtcp(_d);
return "";
}
/**
 * Opens only the UART, at 921600 baud, 8 data bits, 1 stop bit, no parity and no flow control, for
 * the serial query; no socket is touched. It first cancels any serial wait and retry. An error
 * while closing a previous UART is recorded and ignored.
 */
public static String  _connectuartonly(UsbManagerWrapper.UsbDeviceWrapper _usb) throws Exception{
_logmsg("Starte UART-Verbindung ONLY...");
_waitingforserial = false;
mostCurrent._tserialretry.setEnabled(false);
_serialretrycount = 0;
if (_usbserial.IsInitialized()) { 
try { 
_usbserial.Close();
 } 
       catch (Exception e) {
			processBA.setLastException(e); };
 };
// The UART buffer is reset so bytes from a previous session cannot shift the 14-byte frame
// boundaries.
_usbbb._initialize(processBA);
// These are static settings on felUsbSerial, so they must be set before Initialize and they apply
// to every later open as well.
felUsbSerial.BUFFER_READ_SIZE = 16384;
felUsbSerial.BUFFER_WRITE_SIZE = 16384;
_usbserial.Initialize("serial",_usb.getObject(),-1);
_usbserial.setBaudRate(921600);
_usbserial.setDataBits(8);
_usbserial.setStopBits(1);
_usbserial.setParity(0);
_usbserial.setFlowControl(0);
_usbserial.setDebugMode(false);
_usbserial.StartReading(processBA);
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("UART verbunden (921600 Baud)."));
_logmsg("UART ONLY verbunden und StartReading aufgerufen.");
_updatestatusindicator();
return "";
}
/**
 * Closes the UART, then the stream, then the socket, each in its own try so one failure does not
 * stop the rest. Then it resets timers, flags and labels to the idle state. txtSerial is kept, so
 * Connect stays available afterwards.
 */
public static String  _disconnectall() throws Exception{
_logmsg("DisconnectAll aufgerufen.");
if (_usbserial.IsInitialized()) { 
try { 
_usbserial.Close();
_logmsg("UART geschlossen.");
 } 
       catch (Exception e) {
			processBA.setLastException(e);
 };
 };
if (_astreamtcp.IsInitialized()) { 
try { 
_astreamtcp.Close();
_logmsg("AsyncStreams TCP geschlossen.");
 } 
       catch (Exception e) {
			processBA.setLastException(e);
 };
 };
// The socket is closed only while it reports a connection.
if (_sock.IsInitialized() && _sock.getConnected()) { 
try { 
_sock.Close();
_logmsg("TCP-Socket geschlossen.");
 } 
       catch (Exception e) {
			processBA.setLastException(e);
 };
 };
_isconnected = false;
mostCurrent._theartbeat.setEnabled(false);
_waitingforserial = false;
mostCurrent._tserialretry.setEnabled(false);
_serialretrycount = 0;
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("Getrennt."));
mostCurrent._btndiag.setVisible(false);
mostCurrent._btndiag.setEnabled(false);
mostCurrent._lblrx.setText(BA.ObjectToCharSequence("RX"));
mostCurrent._lbltx.setText(BA.ObjectToCharSequence("TX"));
mostCurrent._lblrx.setColor(_rxbasecolor);
mostCurrent._lbltx.setColor(_txbasecolor);
mostCurrent._pnlignition.setVisible(false);
mostCurrent._tignition.setEnabled(false);
_updatebuttons();
_updatestatusindicator();
return "";
}
/**
 * Runs for each new activity instance before _activity_create. It creates fresh view wrappers and
 * timers and resets the counters and dealer and version values. A new instance therefore starts
 * with zero rates, and its dealer and version values stay 0 until _activity_create sets them to
 * -1.
 */
public static String  _globals() throws Exception{
mostCurrent._txtserial = new EditTextWrapper();
mostCurrent._btnconnect = new ButtonWrapper();
mostCurrent._btndisconnect = new ButtonWrapper();
mostCurrent._lblstatus = new LabelWrapper();
mostCurrent._lblstatusicon = new LabelWrapper();
mostCurrent._spnusb = new SpinnerWrapper();
mostCurrent._lbltitle = new LabelWrapper();
mostCurrent._lblsectionusb = new LabelWrapper();
mostCurrent._lblsectionconn = new LabelWrapper();
mostCurrent._lblrx = new LabelWrapper();
mostCurrent._lbltx = new LabelWrapper();
mostCurrent._tled = new Timer();
mostCurrent._theartbeat = new Timer();
_hbphase = 0;
mostCurrent._pws = new Phone.PhoneWakeState();
_rxframes = 0L;
_txframes = 0L;
_lastrxframes = 0L;
_lasttxframes = 0L;
_rxframeslastsec = 0L;
_txframeslastsec = 0L;
_rxpersec = 0L;
_txpersec = 0L;
mostCurrent._btndiag = new ButtonWrapper();
mostCurrent._tserialretry = new Timer();
_serialretrycount = 0;
_rxbasecolor = 0;
_rxactivecolor = 0;
_txbasecolor = 0;
_txactivecolor = 0;
mostCurrent._pnlignition = new PanelWrapper();
mostCurrent._lblignitionicon = new LabelWrapper();
mostCurrent._lblignitiontext = new LabelWrapper();
mostCurrent._tignition = new Timer();
_dealernumber = 0;
_ctrlfwversion = 0;
_ctrlhwversion = 0;
mostCurrent._pnlctrlinfo = new PanelWrapper();
mostCurrent._lblctrlinfotitle = new LabelWrapper();
mostCurrent._lblctrlinfodealer = new LabelWrapper();
mostCurrent._lblctrlinfofw = new LabelWrapper();
mostCurrent._lblctrlinfohw = new LabelWrapper();
mostCurrent._servertextbuffer = new StringBuilderWrapper();
return "";
}
/**
 * Appends characters from frame bytes 2 up to index min(9, length-1), which is bytes 2..9 of a
 * 14-byte frame, so at most 8 characters per frame. A zero byte flushes the buffer to the warning
 * panel and stops the scan. Without one, the text carries on into the next frame. Bytes 7B 66 48
 * 69 00 show "Hi".
 */
public static String  _handleservertextframe(byte[] _frame) throws Exception{
int _i = 0;
int _c = 0;
String _txt = "";
if (mostCurrent._servertextbuffer.IsInitialized()==false) { 
mostCurrent._servertextbuffer.Initialize();
 };
{
// For a 14-byte frame the limit is min(9, 13) = 9; a shorter frame would lower it.
final int limit = (int) (Common.Min(9,_frame.length-1));
_i = 2 ;
for (;_i <= limit ;_i++) {
_c = Bit.And(0xff,_frame[_i]);
if (_c==0) { 
// a zero byte terminates the text
if (mostCurrent._servertextbuffer.getLength()>0) { 
_txt = mostCurrent._servertextbuffer.ToString();
mostCurrent._servertextbuffer.Initialize();
_showservertext(_txt);
 };
break;
 }else {
mostCurrent._servertextbuffer.Append(BA.ObjectToString(Common.Chr(_c)));
 };
 }
};
return "";
}
/**
 * Handles the "cfg" job. The reply is trimmed and split on commas and needs at least six parts.
 * Parts 1-4 are joined with dots into the IP, part 5 is the port and part 6 the baud, both read
 * with parseDouble, so "5000.0" works but a non-number throws. "A,B,C,D,P,R" gives IP "A.B.C.D".
 * The job is released on every path.
 */
public static String  _jobdone(httpjob _job) throws Exception{
String _resp = "";
String _cleaned = "";
String[] _parts = null;
if (_job._success==false) { 
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("Fehler beim Holen der Serverdaten: "+_job._errormessage));
_logmsg("HTTP-Fehler: "+_job._errormessage);
_job._release();
_updatebuttons();
_updatestatusindicator();
return "";
 };
switch (BA.switchObjectToInt(_job._jobname,"cfg")) {
case 0: {
_resp = _job._getstring();
_job._release();
_logmsg("HTTP-Antwort: "+_resp);
_cleaned = _resp.trim();
_parts = Regex.Split(",",_cleaned);
if (_parts.length<6) { 
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("Ungültige Antwort: "+_cleaned));
_logmsg("Ungültige HTTP-Antwort (zu wenige Teile).");
_updatebuttons();
_updatestatusindicator();
return "";
 };
_serverip = _parts[0]+"."+_parts[1]+"."+_parts[2]+"."+_parts[3];
_serverport = (int) (Double.parseDouble(_parts[4]));
_serverbaud = (int) (Double.parseDouble(_parts[5]));
// Whatever rate the server returns, the stored value is always 921600, which is the rate the UART
// is opened at.
if (_serverbaud!=921600) { 
_serverbaud = 921600;};
_logmsg("ServerIP="+Common.SmartStringFormatter("",_serverip)+", Port="+Common.SmartStringFormatter("",_serverport)+", Baud="+Common.SmartStringFormatter("",_serverbaud));
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("Serverdaten OK. USB verbinden..."));
// A valid reply goes straight on to connecting, with no further user action.
_connectall();
break; }
default: {
_job._release();
_updatebuttons();
_updatestatusindicator();
break; }
}
;
return "";
}
public static String  _logframe(String _dir,byte[] _f) throws Exception{
// No-op: frame logging is disabled.
return "";
}
public static String  _logmsg(String _msg) throws Exception{
// No-op: logging is disabled.
return "";
}
/**
 * Rebuilds the spinner from a fresh device list. Each device is labelled as the bridge or by its
 * VID/PID/class. The rule below picks the selection. When the bridge has just appeared, it
 * triggers the automatic serial read. It runs on every fourth tLed tick, on resume and from
 * _connectall.
 */
public static String  _populateusblist() throws Exception{
int _canindex = 0;
int _idx = 0;
boolean _wasbridgepresent = false;
boolean _isbridgenow = false;
String _label = "";
Object _chosen = null;
int _chosenindex = 0;
_canindex = -1;
_idx = 0;
_wasbridgepresent = _lastcanbridgepresent;
_isbridgenow = false;
_chosenindex = -1;
// The device chosen in the spinner is remembered so that the rebuilt list keeps it chosen.
if (mostCurrent._spnusb.getSelectedIndex()>=0 && mostCurrent._spnusb.getSelectedIndex()<_usbdevices.length) { 
_chosen = _usbdevices[mostCurrent._spnusb.getSelectedIndex()].getObject();};
mostCurrent._spnusb.Clear();
// The array is replaced here, so from now on the spinner entries and _usbdevices share indices.
_usbdevices = _manager.GetDevices();
// The placeholder entry at index 0 has no matching device, and _connectall guards against using
// it.
if (_usbdevices.length==0) { 
mostCurrent._spnusb.Add("Kein USB-Gerät gefunden");
mostCurrent._spnusb.setSelectedIndex(0);
_lastcanbridgepresent = false;
_updatebuttons();
_updatestatusindicator();
return "";
 };
for (UsbManagerWrapper.UsbDeviceWrapper _d : _usbdevices) {
_label = "";
// A device counts as the bridge only by this vendor/product pair. The first match is preselected
// in the spinner when it appears.
if (_d.getVendorId()==0x1a86 && _d.getProductId()==0x7523) { 
_label = "USB CAN-BRIDGE";
if (_canindex==-1) { 
_canindex = _idx;};
_isbridgenow = true;
 }else {
_label = "VID="+Common.SmartStringFormatter("",_d.getVendorId())+", PID="+Common.SmartStringFormatter("",_d.getProductId())+", Class="+Common.SmartStringFormatter("",_d.getDeviceClass());
 };
mostCurrent._spnusb.Add(_label);
if ((_d.getObject()).equals(_chosen)) { 
_chosenindex = _idx;};
_idx = _idx+1;
 }
;
// The earlier choice is kept unless a bridge has just appeared. For example, with another device
// at 0 and a newly plugged bridge at 1, _wasbridgepresent is false and _isbridgenow is true, so
// index 1 is selected. If the bridge was already present, the user's choice stays.
if (_chosenindex!=-1 && (_wasbridgepresent || _isbridgenow==false)) { 
mostCurrent._spnusb.setSelectedIndex(_chosenindex);
 }else if (_canindex!=-1) { 
mostCurrent._spnusb.setSelectedIndex(_canindex);
 }else {
mostCurrent._spnusb.setSelectedIndex(0);
 };
_lastcanbridgepresent = _isbridgenow;
// Runs only on the change from absent to present. _canindex is then at least 0, because finding a
// bridge also sets it.
if (_wasbridgepresent==false && _isbridgenow==true) { 
_logmsg("Neue CAN-BRIDGE erkannt -> automatische SN-Abfrage.");
_autoreadserial(_canindex);
 };
_updatebuttons();
_updatestatusindicator();
return "";
}
/**
 * Runs once per process through initializeProcessGlobals. It creates the shared USB, socket,
 * stream and buffer objects and sets the frame length to 14.
 */
public static String  _process_globals() throws Exception{
_usbserial = new felUsbSerial();
_manager = new UsbManagerWrapper();
_usbdevices = new UsbManagerWrapper.UsbDeviceWrapper[0];
_sock = new SocketWrapper();
_astreamtcp = new AsyncStreams();
_frame_len = 14;
_usbbb = new b4xbytesbuilder();
_tcpbb = new b4xbytesbuilder();
_serverip = "";
_serverport = 0;
_serverbaud = 0;
_pendingusbconnect = false;
_selectedusbindex = 0;
_pendingusbforsn = false;
_isconnected = false;
_waitingforserial = false;
_usbscancounter = 0;
_lastcanbridgepresent = false;
return "";
}
/**
 * The serial read into txtSerial is the ID used to look up server address and port.
 */
public static String  _resolveidandconnect() throws Exception{
String _id = "";
httpjob _job = null;
_id = mostCurrent._txtserial.getText().trim();
if ((_id).equals("")) { 
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("Keine Seriennummer vorhanden. Bitte CAN-BRIDGE anstecken."));
_updatestatusindicator();
return "";
 };
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("Hole Serverdaten für ID "+_id+" ..."));
_logmsg("HTTP-Request für Serverdaten, ID="+_id);
// The job is named "cfg" so _jobdone recognises the reply. Both buttons stay disabled until
// _jobdone's outcome calls _updatebuttons again.
_job = new httpjob();
_job._initialize(processBA,"cfg",main.getObject());
_job._download("https://relay.example/CAN/connect.php?SERIAL="+_id);
mostCurrent._btnconnect.setEnabled(false);
mostCurrent._btndisconnect.setEnabled(false);
return "";
}
/**
 * Writes a single request frame and then relies on tSerialRetry for resends. The waiting flag and
 * timer are set before the write, so any reply that is processed is already expected.
 */
public static String  _sendserialnumberrequest() throws Exception{
byte[] _f = null;
int _i = 0;
if (_usbserial.IsInitialized()==false) { 
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("UART nicht verbunden!"));
_logmsg("SendSerialNumberRequest abgebrochen: UART nicht initialisiert.");
_updatestatusindicator();
return "";
 };
// serial number request: 0x7B 0xCD followed by zeros
_f = new byte[_frame_len];
_f[0] = 0x7b;
_f[1] = (byte) 0xcd;
{
final int limit = _f.length-1;
_i = 2 ;
for (;_i <= limit ;_i++) {
_f[_i] = 0;
 }
};
_waitingforserial = true;
_serialretrycount = 0;
mostCurrent._tserialretry.setEnabled(true);
_logmsg("Sende SN-Request an UART (Erstversuch)...");
_logframe("UART TX SN",_f);
_usbserial.Write(_f);
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("Seriennummer wird angefordert..."));
_updatestatusindicator();
return "";
}
/**
 * Cuts whole 14-byte frames from the UART data and counts each one. During a serial wait, a frame
 * is first checked for the serial reply. Every frame is checked for ignition ids. Every frame, the
 * serial reply included, is forwarded to the server whenever the TCP stream is initialised.
 */
public static String  _serial_dataavailable(byte[] _b) throws Exception{
byte[] _frame = null;
int _header = 0;
int _id = 0;
String _hh1 = "";
String _hh2 = "";
String _hh3 = "";
String _hh4 = "";
String _txt = "";
int _dealerbyte = 0;
int _ctrlfw = 0;
int _ctrlhw = 0;
_logmsg("serial_DataAvailable: "+BA.NumberToString(_b.length)+" Bytes empfangen.");
_usbbb._append(_b);
while (_usbbb._getlength()>=_frame_len) {
_frame = _usbbb._subarray2(0,_frame_len);
_usbbb._remove(0,_frame_len);
_rxframes = _rxframes+1;
_logframe("UART RX",_frame);
_header = Bit.And(0xff,_frame[0]);
_id = Bit.And(0xff,_frame[1]);
if (_waitingforserial) { 
// 0xCE = serial number response
if (_header==0x7b && _id==0xce && _frame.length>=9) { 
// Example: bytes 7B CE 12 34 56 78 0A 05 03 give serial "12-34-56-78", dealer 10, firmware 5 and
// hardware 3. The info panel then shows "Händler: 0x0A" and "Firmware: V1.05".
_hh1 = _bytetohex(_frame[2]);
_hh2 = _bytetohex(_frame[3]);
_hh3 = _bytetohex(_frame[4]);
_hh4 = _bytetohex(_frame[5]);
_txt = _hh1+"-"+_hh2+"-"+_hh3+"-"+_hh4;
_dealerbyte = Bit.And(0xff,_frame[6]);
_ctrlfw = Bit.And(0xff,_frame[7]);
_ctrlhw = Bit.And(0xff,_frame[8]);
// An all-FF serial is skipped without clearing the wait, so the retry timer keeps resending
// requests.
if ((_hh1).equals("FF") && (_hh2).equals("FF") && (_hh3).equals("FF") && (_hh4).equals("FF")) { 
_logmsg("Seriennummer ist FF-FF-FF-FF, ignoriere Frame und warte weiter...");
 }else {
mostCurrent._txtserial.setText(BA.ObjectToCharSequence(_txt));
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("Seriennummer gelesen: "+_txt));
_logmsg("Seriennummer empfangen: "+_txt);
_dealernumber = _dealerbyte;
_ctrlfwversion = _ctrlfw;
_ctrlhwversion = _ctrlhw;
_updatecontrollerinfodisplay();
_waitingforserial = false;
mostCurrent._tserialretry.setEnabled(false);
_serialretrycount = 0;
mostCurrent._btndiag.setVisible(true);
mostCurrent._btndiag.setEnabled(true);
_updatebuttons();
_updatestatusindicator();
 };
 }else {
// Any other frame during the wait is only logged; the wait continues.
_logmsg("Seriennummer-Reply erwartet, aber anderes Frame empfangen (Header="+Common.SmartStringFormatter("",_header)+", ID="+Common.SmartStringFormatter("",_id)+").");
 };
 };
// This check is separate from the serial wait, so ignition frames are shown even while a serial
// reply is expected.
if (_header==0x7b) { 
switch (BA.switchObjectToInt(_id,0x64,0x65)) {
case 0: {
_showignitionmessage("Bitte Zündung einschalten!");
 break; }
case 1: {
_showignitionmessage("Bitte Zündung ausschalten!");
 break; }
}
;
 };
if (_astreamtcp.IsInitialized()) { 
_astreamtcp.Write(_frame);
_logframe("TCP TX (via UART)",_frame);
 };
 }
;
return "";
}
public static String  _showignitionmessage(String _t) throws Exception{
// The one panel is used both for ignition prompts and for server text, and the newest message
// replaces whatever is showing.
mostCurrent._lblignitiontext.setText(BA.ObjectToCharSequence(_t));
mostCurrent._pnlignition.setVisible(true);
mostCurrent._pnlignition.BringToFront();
// restart the hide timer
mostCurrent._tignition.setEnabled(false);
mostCurrent._tignition.setEnabled(true);
return "";
}
/**
 * Blank or whitespace-only text is ignored, so an empty message never opens the panel.
 */
public static String  _showservertext(String _rawtext) throws Exception{
String _t = "";
_t = _rawtext.trim();
if (_t.length()==0) { 
return "";};
_showignitionmessage(_t);
_logmsg("Server-Text: "+_t);
return "";
}
/**
 * A failure leaves the state disconnected. On success it marks the connection, starts the
 * heartbeat, and then wraps the socket streams with the "AStreamTCP" prefix so server data arrives
 * in _astreamtcp_newdata.
 */
public static String  _sock_connected(boolean _success) throws Exception{
if (_success==false) { 
_isconnected = false;
mostCurrent._theartbeat.setEnabled(false);
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("TCP-Verbindung fehlgeschlagen."));
_logmsg("Sock_Connected: Verbindung fehlgeschlagen.");
_updatebuttons();
_updatestatusindicator();
return "";
 };
_isconnected = true;
_hbphase = 0;
mostCurrent._theartbeat.setEnabled(true);
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("Verbunden"));
_logmsg("Sock_Connected: Verbindung erfolgreich.");
_updatebuttons();
_updatestatusindicator();
_astreamtcp.Initialize(processBA,_sock.getInputStream(),_sock.getOutputStream(),"AStreamTCP");
_logmsg("AsyncStreams TCP initialisiert.");
return "";
}
/**
 * Resets the buffers, the counters and any serial wait, and disables all buttons. It reopens the
 * UART with the same settings as _connectuartonly, closes any connected socket, creates a fresh
 * one, and starts a 10-second connect. The result arrives in _sock_connected, which enables the
 * buttons again.
 */
public static String  _startusbandtcp(UsbManagerWrapper.UsbDeviceWrapper _usb) throws Exception{
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("Verbinde zum Server..."));
_logmsg("StartUsbAndTcp wird ausgeführt...");
_usbbb._initialize(processBA);
_tcpbb._initialize(processBA);
_rxframes = 0L;
_txframes = 0L;
_lastrxframes = 0L;
_lasttxframes = 0L;
_rxframeslastsec = 0L;
_txframeslastsec = 0L;
_waitingforserial = false;
mostCurrent._tserialretry.setEnabled(false);
_serialretrycount = 0;
mostCurrent._btnconnect.setEnabled(false);
mostCurrent._btndisconnect.setEnabled(false);
mostCurrent._btndiag.setVisible(false);
mostCurrent._btndiag.setEnabled(false);
if (_usbserial.IsInitialized()) { 
_logmsg("Vorherige UART-Verbindung wird geschlossen.");
_usbserial.Close();
 };
felUsbSerial.BUFFER_READ_SIZE = 16384;
felUsbSerial.BUFFER_WRITE_SIZE = 16384;
_usbserial.Initialize("serial",_usb.getObject(),-1);
_usbserial.setBaudRate(921600);
_usbserial.setDataBits(8);
_usbserial.setStopBits(1);
_usbserial.setParity(0);
_usbserial.setFlowControl(0);
_usbserial.setDebugMode(false);
_logmsg("UART initialisiert mit 921600 Baud.");
_usbserial.StartReading(processBA);
_logmsg("UART StartReading aufgerufen.");
if (_sock.IsInitialized()) { 
try { 
if (_sock.getConnected()) { 
_logmsg("Vorherige TCP-Verbindung wird geschlossen.");
_sock.Close();
 };
 } 
       catch (Exception e) {
			processBA.setLastException(e); };
 };
// A fresh socket is initialised for every attempt, so no closed socket is reused.
_sock.Initialize("Sock");
_isconnected = false;
mostCurrent._theartbeat.setEnabled(false);
_logmsg("Starte TCP-Connect zu "+Common.SmartStringFormatter("",_serverip)+":"+Common.SmartStringFormatter("",_serverport));
_sock.Connect(processBA,_serverip,_serverport,10000);
_updatestatusindicator();
return "";
}
/**
 * Rates come from the difference between the cumulative counters and the values saved on the
 * previous one-second tick. For example, with _rxframes at 1250 and _rxframeslastsec at 1000, the
 * rate is 250/s and 1250 is stored for the next tick. A label takes its active colour only when
 * its rate is above zero.
 */
public static String  _theartbeat_tick() throws Exception{
if (_isconnected==false) { 
return "";};
_rxpersec = _rxframes-_rxframeslastsec;
_txpersec = _txframes-_txframeslastsec;
_rxframeslastsec = _rxframes;
_txframeslastsec = _txframes;
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("Verbunden"));
mostCurrent._lblrx.setText(BA.ObjectToCharSequence("RX: "+Common.SmartStringFormatter("",_rxpersec)+"/s"));
mostCurrent._lbltx.setText(BA.ObjectToCharSequence("TX: "+Common.SmartStringFormatter("",_txpersec)+"/s"));
if (_rxpersec>0) { 
mostCurrent._lblrx.setColor(_rxactivecolor);
 }else {
mostCurrent._lblrx.setColor(_rxbasecolor);
 };
if (_txpersec>0) { 
mostCurrent._lbltx.setColor(_txactivecolor);
 }else {
mostCurrent._lbltx.setColor(_txbasecolor);
 };
_logmsg("Heartbeat: RX="+Common.SmartStringFormatter("",_rxpersec)+"/s, TX="+Common.SmartStringFormatter("",_txpersec)+"/s");
return "";
}
public static String  _tignition_tick() throws Exception{
// The timer turns itself off, so the panel hides once, 8 s after the last message.
mostCurrent._tignition.setEnabled(false);
mostCurrent._pnlignition.setVisible(false);
return "";
}
public static String  _tled_tick() throws Exception{
// With a 250 ms tick, the scan runs every fourth tick, which is about once per second.
_usbscancounter = _usbscancounter+1;
if (_usbscancounter>=4) { 
_usbscancounter = 0;
_logmsg("Auto-Scan: prüfe auf neue USB-Geräte...");
_populateusblist();
 };
return "";
}
/**
 * Resends the request every 2 s while a serial reply is still expected. It stops without error
 * once the wait has ended, and cancels the wait if the UART is no longer open. The first request
 * goes out at 0 s, retry 1 at 2 s (shown as attempt 2), retry 2 at 4 s (attempt 3), and at 6 s the
 * count reaches 3 and the query gives up.
 */
public static String  _tserialretry_tick() throws Exception{
byte[] _f = null;
int _i = 0;
if (_waitingforserial==false) { 
mostCurrent._tserialretry.setEnabled(false);
_updatestatusindicator();
return "";
 };
if (_usbserial.IsInitialized()==false) { 
mostCurrent._tserialretry.setEnabled(false);
_waitingforserial = false;
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("UART getrennt. Seriennummer-Abfrage abgebrochen."));
_logmsg("SN-Retry abgebrochen: UART nicht mehr initialisiert.");
_updatebuttons();
_updatestatusindicator();
return "";
 };
_serialretrycount = _serialretrycount+1;
if (_serialretrycount>2) { 
mostCurrent._tserialretry.setEnabled(false);
_waitingforserial = false;
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("Keine S/N erhalten. Bitte USB-Kabel vom Handy abziehen und erneut anstecken!"));
_logmsg("SN-Request: keine Antwort, Retry-Limit erreicht.");
_updatebuttons();
_updatestatusindicator();
return "";
 };
_f = new byte[_frame_len];
_f[0] = 0x7b;
_f[1] = (byte) 0xcd;
{
final int limit = _f.length-1;
_i = 2 ;
for (;_i <= limit ;_i++) {
_f[_i] = 0;
 }
};
_logmsg("SN-Request Retry #"+BA.NumberToString(_serialretrycount));
_logframe("UART TX SN Retry",_f);
_usbserial.Write(_f);
mostCurrent._lblstatus.setText(BA.ObjectToCharSequence("Seriennummer wird angefordert... (Versuch "+BA.NumberToString((_serialretrycount+1))+")"));
_updatestatusindicator();
return "";
}
/**
 * Disconnect is enabled only while connected. Connect is enabled only while disconnected and a
 * serial is shown.
 */
public static String  _updatebuttons() throws Exception{
boolean _canconnect = false;
_canconnect = (!(mostCurrent._txtserial.getText().trim()).equals(""));
if (_isconnected) { 
mostCurrent._btnconnect.setEnabled(false);
mostCurrent._btndisconnect.setEnabled(true);
 }else {
mostCurrent._btndisconnect.setEnabled(false);
mostCurrent._btnconnect.setEnabled(_canconnect);
 };
return "";
}
/**
 * Negative values show "k.A.". Versions are padded to at least two digits after "V1.": 5 gives
 * "V1.05", 12 gives "V1.12", 123 gives "V1.123".
 */
public static String  _updatecontrollerinfodisplay() throws Exception{
String _dtxt = "";
String _fwtxt = "";
String _hwtxt = "";
String _s = "";
String _t = "";
if (_dealernumber>=0) { 
_dtxt = "Händler: 0x"+_bytetohex((byte) (_dealernumber));
 }else {
_dtxt = "Händler: k.A.";
 };
if (_ctrlfwversion>=0) { 
_s = BA.NumberToString(_ctrlfwversion);
if (_s.length()==1) { 
_s = "0"+_s;};
_fwtxt = "Firmware: V1."+_s;
 }else {
_fwtxt = "Firmware: k.A.";
 };
if (_ctrlhwversion>=0) { 
_t = BA.NumberToString(_ctrlhwversion);
if (_t.length()==1) { 
_t = "0"+_t;};
_hwtxt = "Hardware: V1."+_t;
 }else {
_hwtxt = "Hardware: k.A.";
 };
mostCurrent._lblctrlinfodealer.setText(BA.ObjectToCharSequence(_dtxt));
mostCurrent._lblctrlinfofw.setText(BA.ObjectToCharSequence(_fwtxt));
mostCurrent._lblctrlinfohw.setText(BA.ObjectToCharSequence(_hwtxt));
return "";
}
/**
 * Picks the dot colour by precedence: connected, then no bridge present, then waiting for a
 * serial, then serial known, then the rest. Because the no-bridge test comes first, an absent
 * bridge overrides a pending wait. The waiting case and the final case share one colour.
 */
public static String  _updatestatusindicator() throws Exception{
int _color = 0;
if (_isconnected) { 
_color = Colors.RGB(67, 160, 71);
 }else if(_lastcanbridgepresent==false) { 
_color = Colors.RGB(158, 158, 158);
 }else if(_waitingforserial) { 
_color = Colors.RGB(245, 158, 11);
 }else if(mostCurrent._txtserial.getText().trim().equals("") == false) { 
_color = Colors.RGB(25, 118, 210);
 }else {
_color = Colors.RGB(245, 158, 11);
 };
mostCurrent._lblstatusicon.setText(BA.ObjectToCharSequence("●"));
mostCurrent._lblstatusicon.setTextColor(_color);
return "";
}
}
