package se.zenmelix.rrcshared;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Runs periodic ticks on threads of its own, away from the UI thread.
 */
public class TimerExecutor extends ScheduledThreadPoolExecutor {
    public TimerExecutor(int threads) {
        // The threads stay alive until shutdown(). AppHost.timers() counts them.
        super(threads);
    }
}
