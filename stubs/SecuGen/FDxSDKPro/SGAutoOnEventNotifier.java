/* Stand-in for the SecuGen FDx SDK Pro, which can't be had here: see JSGFPLib. */
package SecuGen.FDxSDKPro;

/**
 * Watches the reader on its own thread and calls the target each time a finger is put on it.
 * stop() may be called from inside the callback.
 */
public class SGAutoOnEventNotifier implements Runnable {
    private final JSGFPLib sgfplib;
    private final SGFingerPresentEvent target;
    private volatile boolean running;

    public SGAutoOnEventNotifier(JSGFPLib sgfplib, SGFingerPresentEvent target) {
        this.sgfplib = sgfplib;
        this.target = target;
    }

    public void start() {
        running = true;
        Thread thread = new Thread(this, "SGAutoOnEventNotifier");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        boolean wasPresent = false;
        while (running) {
            boolean present = sgfplib.fingerPresent();
            if (present && !wasPresent) {
                target.SGFingerPresentCallback();
            }
            wasPresent = present;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
