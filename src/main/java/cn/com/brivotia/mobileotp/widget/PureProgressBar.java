package cn.com.brivotia.mobileotp.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cn.com.brivotia.mobileotp.R;

/**
 * Flat bar whose filled width is the share of the OTP period still left.
 */
public class PureProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float phase;

    public PureProgressBar(Context context) {
        this(context, null);
    }

    public PureProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(getResources().getColor(R.color.hard_blue));
    }

    /**
     * phase runs from 1 (whole period left) down to 0.
     */
    public void setPhase(float phase) {
        if (this.phase != phase) {
            this.phase = phase;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth() * phase, getHeight(), paint);
    }
}
