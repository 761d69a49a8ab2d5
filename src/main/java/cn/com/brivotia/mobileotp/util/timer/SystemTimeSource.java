/*
 * Supplies wall-clock milliseconds from System.currentTimeMillis.
 */
package cn.com.brivotia.mobileotp.util.timer;

public class SystemTimeSource implements TimeSource {

    @Override
    public long now() {
        return System.currentTimeMillis();
    }
}
