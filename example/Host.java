/*
 * Plays the React Native bridge, the USB system and the user for the app's fingerprint module
 * under Robolectric, one script line at a time. Each run call splits a line into words and then
 * does one of two things. Words like attach, grant, wait or finger act on the shadow UsbManager,
 * the looper or the finger property. Any other word calls a module method reflectively through
 * call. Callbacks, promises and emitted events all go through print, which appends to output and
 * keeps the last Map result so later lines can use "$key". The module is created lazily by
 * module(), and every line ends by running the main looper and reporting a new toast.
 */
import static org.robolectric.Shadows.shadowOf;

import SecuGen.FDxSDKPro.JSGFPLib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelnotor.webhr.kiosk.timeclock.MainApplication;
import com.pelnotor.webhr.kiosk.timeclock.Modules.FingerPrintModuleOld;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The example's host, under Robolectric: it does React Native's part for the app (creates its
 * module, calls the module's methods as the JavaScript side would, hands the lifecycle on and
 * prints what comes back), and the system's and the user's part. It runs a script a line at a
 * time: the README tells how to write one.
 */
public class Host {
    /**
     * A word is either a double-quoted run, taken without its quotes so it may hold spaces, or any
     * run of non-space characters; saveFingerPrint 101 "A B" $imageTemp gives four words.
     */
    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");
    /**
     * HTML escaping is off so Base64 padding prints as '=' and not as an escape, which the cut in
     * print relies on.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * The action that the grant and refuse lines broadcast; a receiver sees the grant only if it
     * registered this same action string.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    private final ReactApplicationContext context = new ReactApplicationContext(app);
    private final UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
    /**
     * The single device that every attach, detach, grant and refuse line adds, removes or names in
     * its intent.
     */
    private final UsbDevice reader = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1162, 0x2201, 0, 0, 0,
            "SecuGen", "Fingerprint Reader", "1.0", new UsbConfiguration[0], "1", false, false, false, false, false)
            .build(new IUsbSerialReader.Default());
    private final boolean old;
    private NativeModule module;
    /**
     * Toast count when the host was made, so toasts shown before it are never printed; run moves
     * it forward.
     */
    private int toasts = ShadowToast.shownToastCount();
    /** What the host printed, a line each. */
    public final List<String> output = new CopyOnWriteArrayList<>();
    /** What the last callback or promise gave; "$key" in a line stands for its value under key. */
    public Map<?, ?> last;

    /** With old, the host creates FingerPrintModuleOld in place of the module of the app's package. */
    public Host(boolean old) {
        this.old = old;
        // Each host starts with no finger on the reader, whatever an earlier host left in the
        // property.
        System.clearProperty(JSGFPLib.FINGER_PROPERTY);
        // Every event the module emits is printed as "event <name> <data>" and never replaces
        // last.
        context.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
                (eventName, data) -> print("event " + eventName, data));
    }

    /** The module, created at the first line that needs it, as React Native creates it. */
    public NativeModule module() {
        // Created on first use so that lines not touching the module, such as attach or finger,
        // never build it.
        if (module == null) {
            module = old ? new FingerPrintModuleOld(context)
                    : app.getPackages().get(0).createNativeModules(context).get(0);
        }
        return module;
    }

    /**
     * Blank and comment-only lines return before the echo, so they print nothing; every other line
     * is echoed with "> " before it runs.
     */
    public void run(String line) throws Exception {
        List<String> words = new ArrayList<>();
        Matcher matcher = WORD.matcher(line);
        while (matcher.find() && !(matcher.group(2) != null && matcher.group(2).startsWith("#"))) {
            String word = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
            // "$key" is read from last while the line is parsed, so it needs an earlier Map from a
            // callback or promise; a key not in that Map becomes the word "null".
            words.add(word.startsWith("$") ? String.valueOf(last.get(word.substring(1))) : word);
        }
        if (words.isEmpty()) {
            return;
        }
        print(">", line.trim());
        switch (words.get(0)) {
            case "attach":
            case "detach":
                boolean attach = words.get(0).equals("attach");
                if (attach) {
                    // Attaching lists the device without permission; only grant or refuse changes
                    // that.
                    shadowOf(usbManager).addOrUpdateUsbDevice(reader, false);
                } else {
                    shadowOf(usbManager).removeUsbDevice(reader);
                }
                app.sendBroadcast(new Intent(attach ? UsbManager.ACTION_USB_DEVICE_ATTACHED
                        : UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, reader));
                break;
            case "grant":
            case "refuse":
                boolean granted = words.get(0).equals("grant");
                shadowOf(usbManager).addOrUpdateUsbDevice(reader, granted);
                app.sendBroadcast(new Intent(ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, reader)
                        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
                break;
            case "wait":
                // Seconds may be fractional: "wait 1.9" gives 1900 ms. The main looper's clock
                // advances so delayed posts due in that time run, and the real sleep gives other
                // threads the same time.
                long millis = (long) (Double.parseDouble(words.get(1)) * 1000);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
                Thread.sleep(millis);
                break;
            case "finger":
                System.setProperty(JSGFPLib.FINGER_PROPERTY, words.get(1));
                break;
            case "lift":
                System.clearProperty(JSGFPLib.FINGER_PROPERTY);
                break;
            case "resume":
                module();
                // module() comes before each lifecycle call so the module exists when the context
                // passes the call on; resume hands it a freshly built and set-up Activity.
                context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
                break;
            case "pause":
                module();
                context.onHostPause();
                break;
            case "destroy":
                module();
                context.onHostDestroy();
                break;
            default:
                call(words.get(0), words.subList(1, words.size()));
        }
        // Runs everything posted during the line before the toast check and before the next line.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the latest toast is printed; if two appear during one line the first is never
        // shown, since toasts jumps to the current count.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            print("toast", ShadowToast.getTextOfLatestToast());
        }
    }

    private void call(String name, List<String> words) throws Exception {
        for (Method method : module().getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] arguments = new Object[types.length];
                Iterator<String> word = words.iterator();
                for (int i = 0; i < types.length; i++) {
                    if (types[i] == Callback.class) {
                        arguments[i] = (Callback) results -> {
                            for (Object result : results) {
                                print("callback", result);
                            }
                        };
                    } else if (types[i] == Promise.class) {
                        arguments[i] = (Promise) value -> print("promise", value);
                    } else if (types[i] == int.class || types[i] == Integer.class) {
                        arguments[i] = Integer.valueOf(word.next());
                    } else if (types[i] == boolean.class) {
                        // Boolean.valueOf gives true only for "true" in any letter case; every
                        // other word gives false.
                        arguments[i] = Boolean.valueOf(word.next());
                    } else {
                        arguments[i] = word.next();
                    }
                }
                // setAccessible lets non-public methods be called; an exception thrown by the
                // method reaches run wrapped in InvocationTargetException.
                method.setAccessible(true);
                method.invoke(module, arguments);
                return;
            }
        }
        throw new IllegalArgumentException("FingerPrintModule has no @ReactMethod " + name);
    }

    /** Prints a line, with each Base64 text (an image or a template) cut to its first 20 characters. */
    private void print(String kind, Object value) {
        // Event data is excluded so an event arriving between lines never replaces the result a
        // "$key" word reads.
        if (value instanceof Map && !kind.startsWith("event")) {
            last = (Map<?, ?>) value;
        }
        String text = value instanceof String ? (String) value : GSON.toJson(value);
        // Any run of at least 60 characters of Base64, padding, backslashes or line breaks (JSON's
        // form of MIME line breaks) is cut to its first 20 and "...". A 400-byte template is 536
        // characters of plain Base64 and prints as 20 of them plus "...". The lookbehind makes the
        // cut end on a Base64 character or '='.
        String line = kind + " " + text.replaceAll("([A-Za-z0-9+/]{20})[A-Za-z0-9+/=\\\\\n]{40,}(?<=[A-Za-z0-9+/=])", "$1...");
        output.add(line);
        System.out.println(line);
    }
}
