/*
 * Maps a time in seconds to the index of a fixed-length step counted from an offset, and maps a
 * step index back to its start second. The constructor rejects a step below 1 and a negative
 * offset.
 */
package cn.com.brivotia.mobileotp.util.timer;

public class TimeStepCalculator {

    private final long offset;
    private final long timeStep;

    public TimeStepCalculator(long timeStep) {
        this(timeStep, 0);
    }

    public TimeStepCalculator(long timeStep, long offset) {
        if (timeStep < 1) {
            throw new IllegalArgumentException("timeStep不能小于1: " + timeStep);
        }
        requireNonNegative(offset);
        this.timeStep = timeStep;
        this.offset = offset;
    }

    private static void requireNonNegative(long number) {
        if (number < 0) {
            throw new IllegalArgumentException("时间不能小于0: " + number);
        }
    }

    public long stepIndex(long timeInSeconds) {
        requireNonNegative(timeInSeconds);

        long elapsedSinceOffset = timeInSeconds - offset;
        // The division rounds down in both branches. With step 30 and offset 100, time 160 gives
        // 60/30 = 2. Time 95 gives (-5-29)/30 = -1.
        return ((elapsedSinceOffset >= 0) ? (elapsedSinceOffset / timeStep)
                : ((elapsedSinceOffset - (timeStep - 1)) / timeStep));
    }

    public long stepStart(long step) {
        // This is the inverse of stepIndex: with step 30 and offset 100, stepStart(2) is 160.
        return offset + (timeStep * step);
    }

}
