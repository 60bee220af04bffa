/*
 * Drives the app's own module through the host. The tests check that the reader opens two seconds
 * after a grant, and that a finger is reported once with the last location. They also check
 * registering, verifying and matching templates, and that lifecycle calls start and stop the USB
 * watching. The fingers are image files set through the finger line.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ReaderJobsTest extends JobsTest {
    /**
     * Attach, request, grant, then two seconds so the reader is open before each test's jobs.
     */
    private static final String[] READY = {"attach", "requestPermission", "grant", "wait 2"};

    public ReaderJobsTest() {
        super(false);
    }

    @Test
    public void requestPermissionOpensTheReaderTwoSecondsAfterTheGrant() throws Exception {
        // At 1.9 s no event has come; one more tenth of a second brings exactly one initialized
        // event.
        run("attach", "requestPermission", "grant", "wait 1.9");
        assertEquals(0, events("EVENT").size());
        run("wait 0.1");
        assertEquals(Collections.singletonList("event EVENT {\"action\":\"EVENT_DEVICE_INITIALIZED\"}"), events("EVENT"));
    }

    @Test
    public void withNoReaderOrARefusalNothingOpensAndTheDeviceJobsFail() throws Exception {
        // A request with nothing attached, and a refusal, both leave the reader closed: register
        // and verify give "error", and matching gives "fail".
        run("requestPermission", "wait 2", "attach", "requestPermission", "refuse", "wait 2", FINGER_1);
        assertEquals(0, events("EVENT").size());
        assertEquals("error", run("register").get("status"));
        assertEquals("error", run("verifyFingerprint AAEC").get("status"));
        assertEquals("fail", run("matchFingerprint 0").get("status"));
    }

    @Test
    public void aFingerIsReportedOnceWithTheLastLocation() throws Exception {
        run(READY);
        run("updateLocation 1.5 2.5", "startListeningForFingerprint", FINGER_1);
        // Waits for both the event and the log of listening stopping, since one finger ends
        // listening; the event carries the last updateLocation values as text.
        await(() -> events("FINGER_DETECTED").size() == 1 && logged("stopListeningForFingerprint called"));
        assertEquals("event FINGER_DETECTED {\"latitude\":\"1.5\",\"longitude\":\"2.5\"}", events("FINGER_DETECTED").get(0));
    }

    @Test
    public void registerGivesAGrayscalePngOfTheFingerAndItsTemplate() throws Exception {
        run(READY);
        Map<?, ?> registered = run(FINGER_1, "register");
        assertEquals("success", registered.get("status"));
        // The MIME decoder accepts the line breaks the Base64 may hold.
        byte[] png = Base64.getMimeDecoder().decode((String) registered.get("imageValue"));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        // Every one of the 260 by 300 pixels has equal channels, and more than 100 distinct values
        // show the image is not blank; the template decodes to 400 bytes.
        int[] pixels = image.getRGB(0, 0, 260, 300, null, 0, 260);
        assertTrue(Arrays.stream(pixels).allMatch(p -> (p >> 16 & 0xFF) == (p & 0xFF) && (p >> 8 & 0xFF) == (p & 0xFF)));
        assertTrue(Arrays.stream(pixels).distinct().count() > 100);
        assertEquals(400, Base64.getMimeDecoder().decode((String) registered.get("imageTemp")).length);
    }

    @Test
    public void verifyFingerprintMatchesOnlyTheSameFinger() throws Exception {
        run(READY);
        assertEquals("success", run(FINGER_1, "register", "verifyFingerprint $imageTemp").get("status"));
        // The first finger is still on the reader from the earlier line, so register captures it;
        // the second finger then replaces it, and verifying against the first finger's template
        // fails.
        assertEquals("fail", run("register", FINGER_2, "verifyFingerprint $imageTemp").get("status"));
    }

    @Test
    public void matchFingerprintFindsTheEmployeeWhoseFingerIsOnTheReader() throws Exception {
        run(READY);
        assertEquals("fail", run(FINGER_1, "matchFingerprint 0").get("status"));
        // Each saveFingerPrint stores the template from the register just before it, under ids 101
        // and 102.
        run("register", "saveFingerPrint 101 Ann $imageTemp", FINGER_2, "register", "saveFingerPrint 102 Bo $imageTemp");
        Map<?, ?> match = run("matchFingerprint 0");
        assertEquals("success", match.get("status"));
        assertEquals("Bo", match.get("employeeName"));
        assertEquals("102", match.get("employeeId"));
        // With the second finger on the reader, 101 fails; putting the first finger back makes 101
        // match.
        assertEquals("fail", run("matchFingerprint 101").get("status"));
        assertEquals("101", run(FINGER_1, "matchFingerprint 101").get("employeeId"));
    }

    @Test
    public void resumeAndPauseWatchTheUsbAndDestroyClosesTheReader() throws Exception {
        run(READY);
        // After resume a detach is logged; after pause an attach is not, yet the reader opened
        // earlier keeps working until destroy closes it.
        run("resume", "detach");
        assertTrue(logged("onReceive: USB Detached"));
        run("pause", "attach");
        assertFalse(logged("onReceive: Usb Attached"));
        assertEquals("success", run(FINGER_1, "register", "verifyFingerprint $imageTemp").get("status"));
        assertEquals("fail", run("destroy", "register", "verifyFingerprint $imageTemp").get("status"));
    }
}
