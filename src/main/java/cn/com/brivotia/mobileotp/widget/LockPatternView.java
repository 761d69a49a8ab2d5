/*
 * The drawn cells are kept twice: in pattern, in the order they were hit, and in selected, one
 * flag per cell index row * 3 + column; every change updates both. A touch down starts a fresh
 * pattern, each move walks the finger's path and adds the cells it crosses, and lifting the finger
 * hands a copy of the pattern to the listener; a cancelled touch clears it. Input stays off after
 * disableInput until the host calls enableInput. onDraw draws lines between consecutive cells and
 * then the nine dots, coloured by displayMode.
 */
package cn.com.brivotia.mobileotp.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 3x3 grid on which the user draws a gesture password. Cells are numbered 1-9 row by row, and
 * patternToString gives the digit string stored as the password.
 */
public class LockPatternView extends View {
    private static final int COLOR_IDLE = Color.LTGRAY;
    private static final int COLOR_CORRECT = Color.rgb(0x3D, 0x7F, 0xD6);
    private static final int COLOR_WRONG = Color.RED;

    private final List<Cell> pattern = new ArrayList<>();
    private final boolean[] selected = new boolean[9];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Every reset of the cells sets this back to Correct, so a Wrong mode set just before
     * clearPattern does not last.
     */
    private DisplayMode displayMode = DisplayMode.Correct;
    private OnPatternListener listener;
    private boolean inputEnabled = true;
    /**
     * True from ACTION_DOWN until UP or CANCEL; moves and lifts are ignored while it is false.
     */
    private boolean inProgress;
    // Last finger position, used to find the cells passed between two touch events.
    private float lastX;
    private float lastY;

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Returns one digit per cell, row * 3 + column + 1, so the top row left to right is "123".
     */
    public static String patternToString(List<Cell> pattern) {
        StringBuilder sb = new StringBuilder(pattern.size());
        for (Cell cell : pattern) {
            // Cell row 1, column 2 gives 1 * 3 + 2 + 1 = 6.
            sb.append(cell.row * 3 + cell.column + 1);
        }
        return sb.toString();
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
        invalidate();
    }

    /**
     * Clears the drawn cells, returns to Correct mode and reports onPatternCleared.
     */
    public void clearPattern() {
        resetCells();
        inProgress = false;
        invalidate();
        if (listener != null) {
            // The listener hears this on every call, also when nothing was drawn.
            listener.onPatternCleared();
        }
    }

    public void enableInput() {
        inputEnabled = true;
    }

    public void disableInput() {
        inputEnabled = false;
    }

    private void resetCells() {
        pattern.clear();
        Arrays.fill(selected, false);
        displayMode = DisplayMode.Correct;
    }

    private float cellWidth() {
        // A third of the width inside the padding: a view 300 wide with no padding has cells 100
        // wide.
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float centerX(int column) {
        // The centre lies half a cell into the column: with cells 100 wide, column 1 is at 150.
        return getPaddingLeft() + cellWidth() * (column + 0.5f);
    }

    private float centerY(int row) {
        return getPaddingTop() + cellHeight() * (row + 0.5f);
    }

    /**
     * Adds the cell whose centre lies within a third of a cell of (x, y), if it is not yet in
     * the pattern.
     */
    private void addCellAt(float x, float y) {
        // Cells 100 by 100 give a radius of about 33.3, so a point must lie within that distance
        // of a centre.
        float radius = Math.min(cellWidth(), cellHeight()) / 3f;
        for (int i = 0; i < 9; i++) {
            float dx = x - centerX(i % 3);
            float dy = y - centerY(i / 3);
            // Cells already chosen are skipped, so each cell enters the pattern at most once.
            if (!selected[i] && dx * dx + dy * dy <= radius * radius) {
                selected[i] = true;
                pattern.add(new Cell(i / 3, i % 3));
                if (listener != null) {
                    // The listener gets a copy, so it cannot change the view's own list.
                    listener.onPatternCellAdded(new ArrayList<>(pattern));
                }
            }
        }
    }

    /**
     * Checks points along the segment from the last position to (x, y), so that a cell passed
     * over between two events is added as well.
     */
    private void moveTo(float x, float y) {
        // Points are tested a sixth of a cell apart, at least one pixel, which is half the hit
        // radius; with 100 px cells a 40 px move is tested at 3 points.
        float step = Math.max(1f, Math.min(cellWidth(), cellHeight()) / 6f);
        // A move of zero length gives no steps, so nothing is added and only the last position
        // updates.
        int steps = (int) Math.ceil(Math.hypot(x - lastX, y - lastY) / step);
        for (int i = 1; i <= steps; i++) {
            // Starts at i = 1 because the start point was tested by the previous event; the last
            // point is (x, y) itself.
            addCellAt(lastX + (x - lastX) * i / steps, lastY + (y - lastY) * i / steps);
        }
        lastX = x;
        lastY = y;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While input is off the view does not take the gesture.
        if (!inputEnabled || !isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch always starts a fresh pattern, wiping the one still shown from the
                // last draw.
                resetCells();
                inProgress = true;
                if (listener != null) {
                    listener.onPatternStart();
                }
                lastX = event.getX();
                lastY = event.getY();
                addCellAt(lastX, lastY);
                break;
            case MotionEvent.ACTION_MOVE:
                if (inProgress) {
                    // Samples batched into this event are walked first, in order, so a fast stroke
                    // keeps its path and its cell order.
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        moveTo(event.getHistoricalX(i), event.getHistoricalY(i));
                    }
                    moveTo(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
                if (inProgress) {
                    moveTo(event.getX(), event.getY());
                    inProgress = false;
                    // A tap that hits no cell reports nothing to the listener.
                    if (!pattern.isEmpty() && listener != null) {
                        listener.onPatternDetected(new ArrayList<>(pattern));
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (inProgress) {
                    // A cancelled gesture is dropped without onPatternDetected.
                    clearPattern();
                }
                break;
            default:
                break;
        }
        invalidate();
        // Taking the down event keeps the following moves and the lift coming to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Using the shorter cell side keeps dots and lines in proportion in a view that is not
        // square.
        float size = Math.min(cellWidth(), cellHeight());
        int modeColor = displayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(size / 20f);
        paint.setColor(modeColor);
        // Lines start from index 1, joining each cell to the one before it, so a one-cell pattern
        // draws no line.
        for (int i = 1; i < pattern.size(); i++) {
            Cell from = pattern.get(i - 1);
            Cell to = pattern.get(i);
            canvas.drawLine(centerX(from.column), centerY(from.row), centerX(to.column), centerY(to.row), paint);
        }

        // Dots are drawn after the lines so they cover the line ends; their radius, a sixth of a
        // cell, is half the hit radius.
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < 9; i++) {
            paint.setColor(selected[i] ? modeColor : COLOR_IDLE);
            canvas.drawCircle(centerX(i % 3), centerY(i / 3), size / 6f, paint);
        }
    }

    public enum DisplayMode {
        Correct, Wrong
    }

    public interface OnPatternListener {
        void onPatternStart();
        void onPatternCleared();
        void onPatternCellAdded(List<Cell> pattern);
        void onPatternDetected(List<Cell> pattern);
    }

    /**
     * One grid position, row and column from 0 to 2.
     */
    public static class Cell {
        /**
         * Package-private; patternToString turns row and column into the stored digit.
         */
        final int row;
        final int column;

        Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }
    }
}
