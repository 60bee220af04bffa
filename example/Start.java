/*
 * Runs each line of the file named by the script system property through one Host, in order, with
 * Android log lines streamed to standard output; the module property "old" selects
 * FingerPrintModuleOld.
 */
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The start: runs the script that -Dscript names through the Host, under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Host host = new Host("old".equals(System.getProperty("module")));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            host.run(line);
        }
    }
}
