package vessel.utils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * An action run once, on a timer thread, some time after it is scheduled.
 */
public abstract class DelayedAction {

    private final long delayMillis;

    public DelayedAction(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    public abstract void execute();

    /**
     * Runs execute() once after the delay.
     */
    public void schedule() {
        // A daemon thread per call, so a pending action never keeps the process from exiting.
        final Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Stops the timer's thread after this single run; execute still runs.
                timer.cancel();
                execute();
            }
        }, delayMillis);
    }
}
