/*
 * Exercises each fingerprint-store command through JobsTest's run and dao(). run takes command
 * lines and returns, as a map, the result of the last one; dao() reads stored rows by id. Each
 * test starts from an empty store, so the two saves always land in rows 1 and 2 in that order, and
 * the assertions name rows by those ids.
 */
import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class StoreJobsTest extends JobsTest {
    /**
     * Names are quoted because they hold a space. The last word is the fingerprint, which the
     * tests later read back unchanged.
     */
    private static final String[] SAVE_TWO = {"saveFingerPrint 101 \"Ann Lee\" AAEC", "saveFingerPrint 102 \"Bo Chen\" AwQF"};

    public StoreJobsTest() {
        super(false);
    }

    @Test
    public void checkFingerPrintsTellsWhetherTheEmployeeIsStored() throws Exception {
        run(SAVE_TWO);
        assertEquals(true, run("checkFingerPrints 102").get("isRegistered"));
        assertEquals(false, run("checkFingerPrints 103").get("isRegistered"));
    }

    @Test
    public void saveFingerPrintStoresAnUnsyncedRowAndReportsItsId() throws Exception {
        Map<?, ?> saved = run(SAVE_TWO);
        assertEquals("1", saved.get("status"));
        // Data here is a list of maps, and the new row's id comes back as a string, not a number.
        assertEquals("2", ((Map<?, ?>) ((List<?>) saved.get("Data")).get(0)).get("record saved at id"));
        assertEquals("Bo Chen", dao().load(2L).getEmployeeName());
        assertEquals("AwQF", dao().load(2L).getEmployeeFingerPrint());
        assertEquals("0", dao().load(2L).getSyncFingerprint());
    }

    @Test
    public void updateFingerPrintStatusMarksTheEmployeesRowSynced() throws Exception {
        run(SAVE_TWO);
        assertEquals("1", run("updateFingerPrintStatus 101").get("status"));
        assertEquals("1", dao().load(1L).getSyncFingerprint());
        assertEquals("0", dao().load(2L).getSyncFingerprint());
        // An employee with no row gives status "0" rather than an error.
        assertEquals("0", run("updateFingerPrintStatus 103").get("status"));
    }

    @Test
    public void updateOrInsertEmployeeFingerPrintInsertsThenUpdates() throws Exception {
        run(SAVE_TWO);
        assertEquals("record inserted", run("updateOrInsertEmployeeFingerPrint 103 \"Cy Dee\" BgcI").get("action"));
        assertEquals("record updated", run("updateOrInsertEmployeeFingerPrint 101 \"Ann Lee\" CQoL").get("action"));
        assertEquals(3, dao().count());
        assertEquals("CQoL", dao().load(1L).getEmployeeFingerPrint());
        // Unlike saveFingerPrint, which leaves a new row at "0", this command's inserted row
        // starts synced.
        assertEquals("1", dao().load(3L).getSyncFingerprint());
    }

    @Test
    public void deleteFingerPrintRemovesTheEmployee() throws Exception {
        run(SAVE_TWO);
        assertEquals("1", run("deleteFingerPrint 101").get("status"));
        // The second delete finds no row left, so its status drops to "0".
        assertEquals("0", run("deleteFingerPrint 101").get("status"));
        assertEquals(false, run("checkFingerPrints 101").get("isRegistered"));
        assertEquals(true, run("checkFingerPrints 102").get("isRegistered"));
    }

    @Test
    public void getUnsyncedDataGivesTheUnsyncedRowsAsJson() throws Exception {
        assertEquals("0", run("getUnsyncedData").get("status"));
        run(SAVE_TWO);
        Map<?, ?> unsynced = run("updateFingerPrintStatus 101", "getUnsyncedData");
        assertEquals("1", unsynced.get("status"));
        // Unlike saveFingerPrint's list, Data here is a JSON string, so it must be parsed first.
        // Once 101 is marked synced, only 102's row remains.
        List<?> rows = new Gson().fromJson((String) unsynced.get("Data"), List.class);
        assertEquals(1, rows.size());
        assertEquals("102", ((Map<?, ?>) rows.get(0)).get("employeeId"));
    }
}
