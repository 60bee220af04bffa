/*
 * Stand-in for the SecuGen FDx SDK Pro's JSGFPLib, which can't be had here. It finds a reader with
 * SecuGen's vendor id among the devices that Android's UsbManager lists. The finger on the reader is
 * the image file that the system property "secugen.finger" names, read at each capture: no file, no
 * finger. A template holds the ridge orientation of each block of a grid over the image, and two
 * templates match when enough of the blocks that both cover agree, more of them the higher the
 * security level.
 */
package SecuGen.FDxSDKPro;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class JSGFPLib {
    public static final String FINGER_PROPERTY = "secugen.finger";
    private static final String TAG = "JSGFPLib";
    private static final int VENDOR_ID = 0x1162;
    private static final int WIDTH = 260, HEIGHT = 300, GRID = 20;
    private static final int BLOCK_WIDTH = WIDTH / GRID, BLOCK_HEIGHT = HEIGHT / GRID;
    private static final long ERROR_NONE = 0, ERROR_DEVICE_NOT_FOUND = 2, ERROR_NO_FINGER = 3;

    private final UsbManager usbManager;
    private UsbDevice device;
    private boolean open;
    private boolean ledOn;

    public JSGFPLib(UsbManager usbManager) {
        this.usbManager = usbManager;
    }

    public long Init(long devName) {
        // devName is never read, so every name acts as SG_DEV_AUTO. The SDK's Init uses it to pick
        // the reader model.
        device = null;
        for (UsbDevice attached : usbManager.getDeviceList().values()) {
            if (attached.getVendorId() == VENDOR_ID) {
                device = attached;
            }
        }
        return device == null ? ERROR_DEVICE_NOT_FOUND : ERROR_NONE;
    }

    public UsbDevice GetUsbDevice() {
        return device;
    }

    public UsbManager GetUsbManager() {
        return usbManager;
    }

    /** Opens the reader found by Init, which needs the user's USB permission for it. */
    public long OpenDevice(long devId) {
        open = device != null && usbManager.hasPermission(device);
        return open ? ERROR_NONE : ERROR_DEVICE_NOT_FOUND;
    }

    public long CloseDevice() {
        open = false;
        return ERROR_NONE;
    }

    public long Close() {
        device = null;
        return ERROR_NONE;
    }

    public long GetDeviceInfo(SGDeviceInfoParam info) {
        info.imageWidth = WIDTH;
        info.imageHeight = HEIGHT;
        return ERROR_NONE;
    }

    public long GetMaxTemplateSize(int[] size) {
        size[0] = GRID * GRID;
        return ERROR_NONE;
    }

    public long SetLedOn(boolean on) {
        // Only records and logs the setting, unlike the SDK, which switches the reader's LED.
        ledOn = on;
        Log.d(TAG, "LED " + (ledOn ? "on" : "off"));
        return ERROR_NONE;
    }

    boolean fingerPresent() {
        String path = System.getProperty(FINGER_PROPERTY);
        return open && path != null && new File(path).isFile();
    }

    /** Fills buffer with the 8-bit grey pixels of the finger on the open reader, row by row. */
    public long GetImage(byte[] buffer) {
        if (!fingerPresent()) {
            return open ? ERROR_NO_FINGER : ERROR_DEVICE_NOT_FOUND;
        }
        BufferedImage finger;
        try {
            finger = ImageIO.read(new File(System.getProperty(FINGER_PROPERTY)));
        } catch (IOException e) {
            finger = null;
        }
        if (finger == null) {
            return ERROR_NO_FINGER;
        }
        BufferedImage gray = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_BYTE_GRAY);
        gray.getGraphics().drawImage(finger, 0, 0, WIDTH, HEIGHT, null);
        gray.getRaster().getDataElements(0, 0, WIDTH, HEIGHT, buffer);
        return ERROR_NONE;
    }

    /** Writes each block's ridge orientation, 1 to 180 degrees, into template; 0 marks a blank block. */
    public long CreateTemplate(SGFingerInfo info, byte[] image, byte[] template) {
        for (int block = 0; block < GRID * GRID; block++) {
            double gxx = 0, gxy = 0, energy = 0;
            for (int y = block / GRID * BLOCK_HEIGHT; y < (block / GRID + 1) * BLOCK_HEIGHT; y++) {
                for (int x = block % GRID * BLOCK_WIDTH; x < (block % GRID + 1) * BLOCK_WIDTH; x++) {
                    int gx = pixel(image, x + 1, y) - pixel(image, x - 1, y);
                    int gy = pixel(image, x, y + 1) - pixel(image, x, y - 1);
                    gxx += gx * gx - gy * gy;
                    gxy += 2 * gx * gy;
                    energy += gx * gx + gy * gy;
                }
            }
            int degrees = (int) Math.round(Math.toDegrees(Math.atan2(gxy, gxx)) / 2 + 90) % 180;
            template[block] = energy < 100.0 * BLOCK_WIDTH * BLOCK_HEIGHT ? 0 : (byte) (degrees + 1);
        }
        return ERROR_NONE;
    }

    private static int pixel(byte[] image, int x, int y) {
        x = Math.max(0, Math.min(WIDTH - 1, x));
        y = Math.max(0, Math.min(HEIGHT - 1, y));
        return image[y * WIDTH + x] & 0xFF;
    }

    /** Security levels run from 1 to 9: at level L, (10 + L) / 20 of the shared blocks must agree. */
    public long MatchTemplate(byte[] template1, byte[] template2, long securityLevel, boolean[] matched) {
        int compared = 0, agreeing = 0;
        for (int i = 0; i < Math.min(template1.length, template2.length); i++) {
            int a = template1[i] & 0xFF, b = template2[i] & 0xFF;
            if (a != 0 && b != 0) {
                compared++;
                int difference = Math.abs(a - b);
                agreeing += Math.min(difference, 180 - difference) <= 15 ? 1 : 0;
            }
        }
        matched[0] = compared > 0 && agreeing * 20 >= compared * (10 + securityLevel);
        return ERROR_NONE;
    }
}
