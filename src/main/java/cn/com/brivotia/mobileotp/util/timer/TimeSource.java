/*
 * Supplies the current time in milliseconds; CorrectedTimeSource wraps one to shift it.
 */
package cn.com.brivotia.mobileotp.util.timer;

public interface TimeSource {

    long now();
}
