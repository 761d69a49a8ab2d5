/*
 * Re-posts itself on a Handler to tick at each time-step boundary. Each run reads the corrected
 * time and reports a step change when the step index differs from the last one seen. It also
 * reports the milliseconds left until the next step, then schedules the next run. start kicks off
 * the loop, and stop ends it for good.
 */
package cn.com.brivotia.mobileotp.util.timer;

import android.os.Handler;

import cn.com.brivotia.mobileotp.util.AppUtils;

public class PeriodicTask implements Runnable {
    private final long timeStep;
    private final TimeStepCalculator stepCalculator;
    private final TimeSource timeSource;
    /**
     * Bound to the Looper of the thread that constructs the task, which must have one; every run
     * executes on that thread.
     */
    private final Handler handler = new Handler();
    private StepListener listener;
    private boolean stopped;

    /**
     * No real step index is Long.MIN_VALUE, so the first run always reports a step change.
     */
    private long lastStep = Long.MIN_VALUE;

    public PeriodicTask(TimeStepCalculator stepCalculator, CorrectedTimeSource timeSource,
                        long timeStep) {
        this.stepCalculator = stepCalculator;
        this.timeSource = timeSource;
        this.timeStep = timeStep;
    }

    private void notifyRemaining(long millisRemaining) {
        if (listener != null && !stopped) {
            listener.onRemainingChanged(millisRemaining);
        }
    }

    private void notifyStepChanged(long now) {
        if (listener != null && !stopped) {
            listener.onStepChanged(now);
        }
    }

    private long stepOf(long now) {
        // Converts milliseconds to whole seconds before asking the calculator for the index.
        return stepCalculator.stepIndex(AppUtils.toSeconds(now));
    }

    private void scheduleNext() {
        long now = timeSource.now();
        long elapsed = elapsedInStep(now);
        // timeStep here is in milliseconds, because elapsed is. With timeStep 30000 and 12000 ms
        // elapsed, the next run comes in 18000 ms. The modulo keeps the wait between 1 and
        // timeStep.
        long waitFor = timeStep - elapsed % timeStep;
        handler.postDelayed(this, waitFor);
    }

    private long elapsedInStep(long now) {
        return now - AppUtils.toMillis(stepCalculator.stepStart(stepOf(now)));
    }

    /**
     * With a 30-second step and now at 65000 ms, the step index is 2. Step 3 starts at 90 s, so
     * 25000 ms remain.
     */
    private long timeToNextStep(long now) {
        long step = stepOf(now);
        long nextStepStartSeconds = stepCalculator.stepStart(step + 1);
        long nextStepStartMillis = AppUtils.toMillis(nextStepStartSeconds);
        return nextStepStartMillis - now;
    }

    public void start() {
        if (stopped) {
            // A stopped task is final; a new PeriodicTask is needed to tick again.
            throw new IllegalStateException("Task already stopped and cannot be restarted.");
        }

        run();
    }

    public void setListener(StepListener listener) {
        this.listener = listener;
    }

    public void stop() {
        // A run already posted still fires but returns at once, which ends the loop and stops all
        // listener calls.
        stopped = true;
    }

    @Override
    public void run() {
        if (stopped) {
            return;
        }

        long now = timeSource.now();
        long ts = stepOf(now);
        // onStepChanged fires only on the first run and when the index moves. onRemainingChanged
        // fires on every run.
        if (lastStep != ts) {
            lastStep = ts;
            notifyStepChanged(now);
        }
        notifyRemaining(timeToNextStep(now));

        scheduleNext();
    }

    public interface StepListener {

        void onStepChanged(long now);

        void onRemainingChanged(long millisRemaining);
    }
}
