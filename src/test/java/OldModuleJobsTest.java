/*
 * Drives FingerPrintModuleOld through the host as the JavaScript side and the user would. Each
 * test checks the success or status field of the last result, toasts, log lines, FingerDetected
 * events and the row count. A test's state, such as an attached device or a finger on the reader,
 * carries over between its run calls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelnotor.webhr.kiosk.timeclock.Modules.FingerPrintModuleOld;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class OldModuleJobsTest extends JobsTest {
    public OldModuleJobsTest() {
        super(true);
    }

    @Test
    public void creationOpensAnAttachedReaderOnceItsUseIsGranted() throws Exception {
        // Attached but not granted, registration reports "0"; a grant alone is enough for the same
        // call to report "1".
        assertEquals("0", run("attach", FINGER_1, "registerFingerPrint 7 Ann").get("success"));
        assertEquals("1", run("grant", "registerFingerPrint 7 Ann").get("success"));
    }

    @Test
    public void registerFingerPrintAddsThenUpdatesTheEmployeesRow() throws Exception {
        // A second registration under the same employee id updates the row rather than adding one,
        // so the count stays 1 and the finger now on the reader matches.
        assertEquals("record added at id 1", run("attach", "grant", FINGER_1, "registerFingerPrint 7 Ann").get("status"));
        assertEquals("record update", run(FINGER_2, "registerFingerPrint 7 Ann").get("status"));
        assertEquals(1, dao().count());
        assertEquals("Success", run("matchPrint 7").get("status"));
    }

    @Test
    public void withoutAReaderRegistrationAndMatchingFail() throws Exception {
        // With nothing attached, registration gives "0" and a toast asking to connect the device,
        // and matching fails.
        assertEquals("0", run(FINGER_1, "registerFingerPrint 7 Ann").get("success"));
        assertEquals("Device Registered Failed! Kindly connect your device", ShadowToast.getTextOfLatestToast());
        assertEquals("fail", run("matchPrint 0").get("status"));
    }

    @Test
    public void matchPrintFindsTheEmployeeAmongAllOrByTheirId() throws Exception {
        // matchPrint 0 searches every row. A non-zero id limits the search to that employee, so
        // with the second finger on the reader 8 matches while 7 and the unknown 99 fail. With the
        // finger lifted nothing matches.
        run("attach", "grant", FINGER_1, "registerFingerPrint 7 Ann", FINGER_2, "registerFingerPrint 8 Bo");
        Map<?, ?> match = run("matchPrint 0");
        assertEquals("Success", match.get("status"));
        assertEquals("Bo", match.get("employeeName"));
        assertEquals("8", match.get("employeeId"));
        assertEquals("Success", run("matchPrint 8").get("status"));
        assertEquals("fail", run("matchPrint 7").get("status"));
        assertEquals("fail", run("matchPrint 99").get("status"));
        assertEquals("fail", run("lift", "matchPrint 0").get("status"));
    }

    @Test
    public void toggleLedSwitchesTheReadersLight() throws Exception {
        run("attach", "grant", "toggleLed true");
        assertTrue(logged("LED on"));
        run("toggleLed false");
        assertTrue(logged("LED off"));
    }

    @Test
    public void aFingerIsReportedOnceUntilRegistrationOrMatchingAnswers() throws Exception {
        run("attach", "grant", "getRegistrationType register 7 Ann", "startListeningForFingerprint", FINGER_1);
        await(() -> events("FingerDetected").size() == 1);
        assertEquals("event FingerDetected {\"eventProperty\":\"1\",\"id\":\"7\",\"name\":\"Ann\"}", events("FingerDetected").get(0));
        FingerPrintModuleOld module = (FingerPrintModuleOld) host.module();
        // Calls the finger-present callback directly, as the reader would; a second call before
        // any answer must add no event.
        module.SGFingerPresentCallback();
        assertEquals(1, events("FingerDetected").size());
        // Once registration has answered and the type switches to matching, the next callback
        // reports again with eventProperty "0" and the new id and name.
        run("registerFingerPrint 7 Ann", "getRegistrationType match 0 Bo", "stopListeningForFingerprint");
        module.SGFingerPresentCallback();
        assertEquals("event FingerDetected {\"eventProperty\":\"0\",\"id\":\"0\",\"name\":\"Bo\"}", events("FingerDetected").get(1));
    }

    @Test
    public void attachOpensTheReaderAgainDetachDropsItAndPauseAndDestroyStopWatching() throws Exception {
        // While resumed, a detach drops the reader and registration fails. After pause, and after
        // destroy, a detach goes unnoticed and registration still succeeds.
        assertEquals("0", run("attach", "grant", "resume", FINGER_1, "detach", "registerFingerPrint 7 Ann").get("success"));
        assertEquals("1", run("attach", "grant", "registerFingerPrint 7 Ann").get("success"));
        assertEquals("1", run("pause", "detach", "registerFingerPrint 7 Ann").get("success"));
        assertEquals("1", run("attach", "resume", "destroy", "detach", "registerFingerPrint 7 Ann").get("success"));
    }
}
