/*
 * Base for the job tests. Each test gets a new Host, drives it with script lines, and checks the
 * last result, the printed events, the log and the employees table. The flag passed by the
 * subclass picks FingerPrintModuleOld or the app's own module.
 */
import static org.junit.Assert.assertTrue;

import com.pelnotor.webhr.kiosk.timeclock.MainApplication;
import com.pelnotor.webhr.kiosk.timeclock.database.EmployeesDao;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Runs the jobs through the example's Host, as the JavaScript side and the user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobsTest {
    static final String FINGER_1 = "finger example/finger-1.png";
    static final String FINGER_2 = "finger example/finger-2.png";
    private final boolean old;
    Host host;

    JobsTest(boolean old) {
        this.old = old;
    }

    @Before
    public void createHost() {
        host = new Host(old);
    }

    /** Runs the script lines and gives what the last callback or promise gave. */
    Map<?, ?> run(String... lines) throws Exception {
        for (String line : lines) {
            host.run(line);
        }
        // Can be a Map from an earlier line or an earlier run call when the given lines produce no
        // callback or promise.
        return host.last;
    }

    List<String> events(String name) {
        // The trailing space stops a name such as EVENT from matching events whose names merely
        // start with it.
        return host.output.stream().filter(line -> line.startsWith("event " + name + " ")).collect(Collectors.toList());
    }

    static boolean logged(String message) {
        // Matches the exact message, whatever its tag or level, across every log of the test.
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals(message));
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms and fails with "timed out" after 10 s.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            Thread.sleep(20);
        }
    }

    static EmployeesDao dao() {
        return ((MainApplication) RuntimeEnvironment.getApplication()).getDaoSession().getEmployeesDao();
    }
}
