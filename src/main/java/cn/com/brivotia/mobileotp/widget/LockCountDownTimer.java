package cn.com.brivotia.mobileotp.widget;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

import cn.com.brivotia.mobileotp.R;

import java.util.Locale;

/**
 * Counts down a gesture lock: shows the time left while it runs, and when it ends enables the
 * pattern view again and hides the lock messages.
 */
public class LockCountDownTimer extends CountDownTimer {
    private final TextView timeCountView;
    private final LockPatternView lockPatternView;
    private final TextView reRegisterWarningView;
    private final TextView reRegisterView;

    public LockCountDownTimer(long millisInFuture, long countDownInterval, TextView timeCountView,
                              LockPatternView lockPatternView, TextView reRegisterWarningView,
                              TextView reRegisterView) {
        super(millisInFuture, countDownInterval);
        this.timeCountView = timeCountView;
        this.lockPatternView = lockPatternView;
        this.reRegisterWarningView = reRegisterWarningView;
        this.reRegisterView = reRegisterView;
    }

    /**
     * Shows the time left as H:MM:SS, or MM:SS under an hour. Seconds round up, so 59001 ms
     * shows as 01:00.
     */
    @Override
    public void onTick(long millisUntilFinished) {
        long seconds = (millisUntilFinished + 999) / 1000;
        long hours = seconds / 3600;
        long minutes = seconds / 60 % 60;
        String time = hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%02d:%02d", minutes, seconds % 60);
        timeCountView.setText(timeCountView.getContext().getString(R.string.lock_time_left, time));
    }

    @Override
    public void onFinish() {
        lockPatternView.enableInput();
        timeCountView.setVisibility(View.GONE);
        reRegisterWarningView.setVisibility(View.GONE);
        reRegisterView.setVisibility(View.GONE);
    }
}
