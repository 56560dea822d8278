/*
 * Draws a time-series line chart with a shaded, labelled time axis and a numeric value grid.
 * Callers set the public fields (offset, axis units, start and end date text, lock flag) and then
 * call SetData. SetData turns rows of floats into points, chooses the value range and the number
 * of horizontal grid intervals, and sizes the time-axis slots from the span in minutes. onDraw
 * reads that shared state and paints, in order, the background, alternating bands with time
 * labels, the value grid with its labels, and then the data path with point markers. The time axis
 * has three layouts, chosen by comparing the span to MINUTE_PER_HOUR and MINUTE_PER_DAY.
 */
package com.lorrezo.airmonitor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;

import static com.lorrezo.airmonitor.BlePeripheral.INVALID_VALUE;
import static com.lorrezo.airmonitor.BlePeripheral.MINUTE_PER_DAY;
import static com.lorrezo.airmonitor.BlePeripheral.MINUTE_PER_HOUR;

/*
    Graph View
*/
public class GraphView extends View {

    /**
     * The slot count sets how many labelled steps the time axis has; mGraphLength divided by this
     * length is the step used by both SetData and onDraw.
     */
    private int[] mGridPoint = null;
    /**
     * Each point is (time position, value); x is in the same units as mGraphLength, so x /
     * mGraphLength is its horizontal fraction.
     */
    private PointF[] mGraphPoint = null;

    /**
     * Value range mapped onto the plot height; onDraw divides by their difference.
     */
    private long mMaxValue = 1;
    private long mMinValue = 0;
    /**
     * Number of horizontal grid intervals; stays 10 until SetData chooses one.
     */
    private int mYGridCount = 10;

    /**
     * Shift added to every time position before deciding where ticks and bands fall; a negative
     * value skips the grid slot search and all time-axis drawing.
     */
    public int mOffset = -1;
    private int mGraphLength = 0;

    public String mUnitX = "";
    public String mUnitY = "";

    public String mDateStart = "";
    public String mDateEnd = "";

    /**
     * When true, SetData keeps the min and max passed in instead of fitting the range to the data,
     * so it must be set before SetData.
     */
    public boolean mLock = false;

    private final Paint mBackPaint  = new Paint();
    private final Paint mBackPaint2 = new Paint();
    private final Paint mTextPaint  = new Paint();

    private final Paint mScalePaint = new Paint();
    private final Paint mScalePaint2 = new Paint();

    private final Paint mGraphPaint = new Paint();
    private final Paint mGraphPaint2 = new Paint();

    private final Path mGraphPath = new Path();
    /**
        Constructor
        @param context
    */
    public GraphView(Context context) {
        super(context);
        mBackPaint.setColor(MainActivity.getColorWrapper(context, R.color.text_color));
        mBackPaint.setStyle(Paint.Style.FILL);
        mBackPaint2.setColor(MainActivity.getColorWrapper(context, R.color.graph_back_color));
        mBackPaint2.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(MainActivity.getColorWrapper(context, R.color.text_color_black));
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Text size is scaled by density, while the pixel margins in onDraw are not.
        mTextPaint.setTextSize(12.0f * metrics.density);
        mTextPaint.setAntiAlias(true);
        mScalePaint.setColor(MainActivity.getColorWrapper(context, R.color.graph_grid_color));
        mScalePaint.setStyle(Paint.Style.STROKE);
        mScalePaint.setStrokeWidth(1.0f * metrics.density);
        mScalePaint.setAntiAlias(true);
        // Dashes of 5 pixels on and 5 off, for the value grid lines.
        mScalePaint.setPathEffect(new DashPathEffect(new float[] { 5, 5 }, 0));
        mScalePaint2.setColor(MainActivity.getColorWrapper(context, R.color.graph_grid_color));
        mScalePaint2.setStyle(Paint.Style.STROKE);
        mScalePaint2.setStrokeWidth(2.0f * metrics.density);
        mScalePaint2.setAntiAlias(true);
        mGraphPaint.setColor(MainActivity.getColorWrapper(context, R.color.graph_line_color));
        mGraphPaint.setStyle(Paint.Style.STROKE);
        mGraphPaint.setAntiAlias(true);
        mGraphPaint2.setColor(MainActivity.getColorWrapper(context, R.color.graph_line_color));
        mGraphPaint2.setStyle(Paint.Style.FILL);
        mGraphPaint2.setAntiAlias(true);
    }
    /**
        Set data
        @param data
        @param type
        @param min
        @param max
        @param minute
    */
    public void SetData(ArrayList<ArrayList<Float>> data, int type, int min, int max, int minute) {
        // These bounds survive only if the lock is on or no valid point is found; otherwise they
        // are replaced from the data below.
        mMaxValue = max;
        mMinValue = min;
        mGraphLength = minute;
        int num;
        // Six slots for spans up to MINUTE_PER_HOUR, eight up to MINUTE_PER_DAY, six beyond.
        mGridPoint = new int[minute <= MINUTE_PER_HOUR ? 6 : (minute <= MINUTE_PER_DAY ? 8 : 6)];
        Arrays.fill(mGridPoint, -1);
        // Records the indices whose shifted position falls on a step boundary. Example: six slots
        // and minute 600 give a step of 100; with mOffset 30 the recorded indices are 70, 170,
        // 270, 370, 470 and 570. The step must be non-zero, so minute must be at least the slot
        // count.
        if (mOffset >= 0) {
            num = 0;
            for (int idx = 0; idx < mGraphLength; idx++) {
                int pos = idx + mOffset;
                final boolean drawFlag = (pos % (mGraphLength / mGridPoint.length) == 0);
                if (drawFlag && num < mGridPoint.length) {
                    mGridPoint[num] = idx;
                    num++;
                }
            }
        }
        // The starting values make maxValue >= minValue hold only once at least one valid point is
        // found.
        double maxValue = 0;
        double minValue = 1000.0;
        if (data != null && data.size() > 0) {
            // Sized to every row, then cut to the valid points once they are counted.
            mGraphPoint = new PointF[data.size()];
            num = 0;
            for (int idx = 0; idx < data.size(); idx++) {
                // Column 0 of each row is the time position and column type + 1 is the value; rows
                // too short for that column, and invalid values, are skipped without leaving a gap
                // in mGraphPoint.
                if (data.get(idx).size()  > type + 1) {
                    final float value = data.get(idx).get(type + 1);
                    if (value != INVALID_VALUE) {
                        final PointF point = new PointF(data.get(idx).get(0), value);
                        mGraphPoint[num] = point;
                        if (maxValue < value) {
                            maxValue = value;
                        }
                        if (minValue > value) {
                            minValue = value;
                        }
                        num++;
                    }
                }
            }
            mGraphPoint = Arrays.copyOf(mGraphPoint, num);
        }
        else {
            mGraphPoint = null;
        }
        // Widens the range to multiples of a width that starts at 5 and grows tenfold while the
        // spread is at least ten widths. Example: values 12.3 to 87.6 give spread 75, width 50,
        // range 0 to 100 and 2 intervals; values 2 to 3 give width 5, range 0 to 5 and one
        // interval, which is replaced by 5.
        if (maxValue >= minValue && !mLock) {
            num = (int)(maxValue - minValue);
            int width = 5;
            while (num >= width * 10) {
                width *= 10;
            }
            mMinValue = (long)Math.floor(minValue / width) * width;
            mMaxValue = (1 + (long)Math.floor(maxValue / width)) * width;
            num = (int)((mMaxValue - mMinValue) / width);
            mYGridCount = (num > 1 ? num : 5);
        }
        else {
            // Uses the caller's bounds. A span divisible by 10 is matched to the smallest digit
            // times a power of ten that reaches it: 300 gives 3 x 100 and so 6 intervals, while
            // 100 gives 1 x 100 and so 10 intervals. Any other span gets one interval per unit,
            // such as 7 for a span of 7.
            final long value = mMaxValue - mMinValue;
            if (value % 10 == 0) {
                num = 1;
                while (num < value) {
                    num *= 10;
                    for (int idx = 1; idx < 10; idx++) {
                        if (idx * num >= value) {
                            num *= idx;
                            switch (idx) {
                                case 1:
                                    mYGridCount = 10;
                                    break;
                                case 2:
                                case 3:
                                case 4:
                                    mYGridCount = idx * 2;
                                    break;
                                default:
                                    mYGridCount = idx;
                                    break;
                            }
                            break;
                        }
                    }
                }
            }
            else {
                mYGridCount = (int)value;
            }
        }
    }
    /**
        Draw
        @param canvas
    */
    @Override
    protected void onDraw(Canvas canvas) {
        Paint.Align align;
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Margins are raw pixels: 100 above and below the plot, and the time axis starts 25 pixels
        // in and runs the view width less 50.
        final int Y_MARGIN_TOP = 100;
        final int Y_MARGIN_BOTTOM = 100;
        final int X_MARGIN = 50;
        final int X_OFFSET = X_MARGIN / 2;
        int offset = X_MARGIN;
        final int GRID_SIZE = getWidth() - offset;
        final int BACK_SIZE = getHeight() - (Y_MARGIN_TOP + Y_MARGIN_BOTTOM);

        final long valueRange = mMaxValue - mMinValue;
        canvas.drawRect(0, 0, getWidth(), getHeight(), mBackPaint);
        // The time axis is drawn only after SetData has run with a non-negative offset and a
        // positive span.
        if (mOffset >= 0 && mGridPoint != null && mGraphLength > 0) {
            int posX;
            int pos;
            float startX;
            boolean drawFlag;
            if (mGraphLength <= MINUTE_PER_DAY) {
                // Labels count minutes for spans up to an hour and whole hours for longer spans up
                // to a day.
                final int unit = (mGraphLength <= MINUTE_PER_HOUR ? 1 : (mGraphLength <= MINUTE_PER_DAY ? MINUTE_PER_HOUR : MINUTE_PER_DAY));
                // Starting one step before zero lets a band that begins left of the edge still be
                // shaded, and running to mGraphLength inclusive draws the tick at the right edge.
                for (int idx = -(mGraphLength / mGridPoint.length); idx <= mGraphLength; idx++) {
                    pos = idx + mOffset;
                    drawFlag = (pos % (mGraphLength / mGridPoint.length) == 0);
                    // idx * GRID_SIZE / mGraphLength is integer division, so tick positions are
                    // rounded down to whole pixels.
                    startX = X_OFFSET + idx * GRID_SIZE / mGraphLength;
                    // Shades one step-wide band at every second step boundary, which gives
                    // alternating stripes.
                    if ((pos % mGraphLength) % (2 * (mGraphLength / mGridPoint.length)) == 0) {
                        canvas.drawRect(startX, 0, startX + GRID_SIZE / mGridPoint.length, getHeight(), mBackPaint2);
                    }
                    if (drawFlag) {
                        posX = (pos % mGraphLength) / unit;
                        align = Paint.Align.CENTER;
                        final String[] split;
                        String string = "";
                        if (mGraphLength <= MINUTE_PER_HOUR) {
                            // A shifted position of 0 marks the start of the window: a thick line
                            // and the start date, whose first text line goes at y 50 and any
                            // second line at the top margin. Both boundary ticks leave the numeric
                            // label empty.
                            if (pos == 0) {
                                canvas.drawLine(startX, 0, startX, getHeight(), mScalePaint2);
                                mTextPaint.setTextAlign(Paint.Align.LEFT);
                                split = mDateStart.split("\n", 0);
                                if (split.length > 0) {
                                    canvas.drawText(split[0], startX, 50, mTextPaint);
                                    if (split.length > 1) {
                                        canvas.drawText(split[1], startX, Y_MARGIN_BOTTOM, mTextPaint);
                                    }
                                }
                            }
                            else if (pos == MINUTE_PER_HOUR) {
                                canvas.drawLine(startX, 0, startX, getHeight(), mScalePaint2);
                                mTextPaint.setTextAlign(Paint.Align.RIGHT);
                                canvas.drawText(mDateEnd, startX, Y_MARGIN_BOTTOM, mTextPaint);
                            }
                            else {
                                string = String.valueOf(posX);
                                // mUnitX is appended only to labels on multiples of 30.
                                string += (posX % 30 == 0 ? mUnitX : "");
                            }
                        } else {
                            if (pos == 0) {
                                canvas.drawLine(startX, 0, startX, getHeight(), mScalePaint2);
                                mTextPaint.setTextAlign(Paint.Align.LEFT);
                                canvas.drawText(mDateStart, startX, 50, mTextPaint);
                            }
                            else if (pos == MINUTE_PER_DAY) {
                                canvas.drawLine(startX, 0, startX, getHeight(), mScalePaint2);
                                mTextPaint.setTextAlign(Paint.Align.RIGHT);
                                canvas.drawText(mDateEnd, startX, 50, mTextPaint);
                            }
                            // In the day layout every tick gets a number, and multiples of 12 also
                            // get mUnitX.
                            string = String.valueOf(posX);
                            string += (posX % 12 == 0 ? mUnitX : "");
                        }
                        mTextPaint.setTextAlign(align);
                        canvas.drawText(string, startX, Y_MARGIN_TOP, mTextPaint);
                    }
                }
            }
            else {
                // Spans longer than a day are drawn per day: unit is the day count, offsetX the
                // offset in whole days and blockSize the pixel width of one day. Example: a 30-day
                // span with a 10-day offset puts day 11 in the first block and day 1 in block 20.
                final int unit = mGraphLength / MINUTE_PER_DAY;
                final int offsetX = mOffset / MINUTE_PER_DAY;
                final int blockSize = GRID_SIZE / unit;

                for (int idx = 0; idx < unit; idx++) {
                    posX = (idx + offsetX) % unit;
                    startX = X_OFFSET + idx * blockSize;
                    // Shades every second day by its rotated day number, so stripes stay with
                    // their days as the offset moves.
                    if (posX % 2 == 0) {
                        canvas.drawRect(startX, 0, startX + blockSize, getHeight(), mBackPaint2);
                    }
                }

                for (int idx = 0; idx < unit; idx++) {
                    posX = (idx + offsetX) % unit + 1;
                    startX = X_OFFSET + idx * blockSize;
                    // Only day 1 and multiples of 5 get lines and labels; day 1 shows the start
                    // date when offsetX is 0 and the end date otherwise, and in that second case
                    // day 30 shows the start date right-aligned.
                    if (posX == 1 || posX % 5 == 0) {
                        if (posX == 1) {
                            // These widths stay on mScalePaint2 for every later line drawn
                            // with it.
                            mScalePaint2.setStrokeWidth(3.0f * metrics.density);
                            canvas.drawLine(startX, 0, startX, getHeight(), mScalePaint2);
                            mTextPaint.setTextAlign(Paint.Align.LEFT);
                            canvas.drawText(offsetX == 0 ? mDateStart : mDateEnd, startX, 50, mTextPaint);
                        }
                        else if (posX == 30 && offsetX != 0) {
                            mTextPaint.setTextAlign(Paint.Align.RIGHT);
                            canvas.drawText(mDateStart, startX, 50, mTextPaint);
                        }
                        if (posX % 5 == 0) {
                            mScalePaint2.setStrokeWidth(2.0f * metrics.density);
                            canvas.drawLine(startX, 0, startX, getHeight(), mScalePaint2);
                        }
                        mTextPaint.setTextAlign(Paint.Align.CENTER);
                        // mUnitX is appended to day 1 and to multiples of 10.
                        canvas.drawText(posX + ((posX == 1 || posX % 10 == 0) ? mUnitX : ""), startX, Y_MARGIN_TOP, mTextPaint);
                    }
                }
            }
        }
        offset = Y_MARGIN_TOP;
        // Horizontal lines run from the top margin down, one per interval plus the closing line,
        // so mYGridCount must be non-zero.
        for (int idx = 0; idx <= mYGridCount; idx++) {
            final float Y = offset + idx * BACK_SIZE / mYGridCount;
            canvas.drawLine(0, Y, getWidth(), Y, mScalePaint);
        }
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        for (int idx = 0; idx <= mYGridCount; idx++) {
            // Labels count up from the bottom: with min 0, max 100 and 10 intervals they read 0,
            // 10, up to 100, each drawn 30 pixels below its line, and the bottom one carries
            // mUnitY.
            final int iValue = (int) (mMinValue + idx * valueRange / mYGridCount);
            canvas.drawText(String.valueOf(iValue) + (idx == 0 ? " " + mUnitY : ""), X_OFFSET, offset + BACK_SIZE + 30 - idx * BACK_SIZE / mYGridCount, mTextPaint);
        }
        // The path object is reused, so it is cleared before each draw.
        mGraphPath.reset();
        if (mGraphPoint != null && mGraphLength > 0) {
            boolean moveToFlag = true;
            for (PointF point : mGraphPoint) {
                if (point != null && point.y != INVALID_VALUE) {
                    final float pX = point.x;
                    final float pY = point.y;
                    final float X1 = (X_OFFSET + GRID_SIZE * pX / mGraphLength);
                    // Larger values sit higher: mMaxValue maps to the top margin and mMinValue to
                    // the bottom of the plot. Example: plot height 800, range 0 to 100 and value
                    // 25 give y = 100 + 800 x 75 / 100 = 700.
                    final float Y1 = (Y_MARGIN_TOP + BACK_SIZE * (mMaxValue - pY) / valueRange);
                    // The first valid point starts the path and each later one adds a straight
                    // segment, so skipped points are bridged rather than breaking the line.
                    if (moveToFlag) {
                        moveToFlag = false;
                        mGraphPath.moveTo(X1, Y1);
                    }
                    else {
                        mGraphPath.lineTo(X1, Y1);
                    }
                }
            }
            // Line width is 3, 1 or 2 density units for spans shorter than, equal to, or longer
            // than a day.
            mGraphPaint.setStrokeWidth((mGraphLength < MINUTE_PER_DAY ? 3 : (mGraphLength == MINUTE_PER_DAY ? 1 : 2)) * metrics.density);
            canvas.drawPath(mGraphPath, mGraphPaint);
            // Markers are skipped in the day layout unless there is a single point, which the path
            // alone would not show.
            if (mGraphLength != MINUTE_PER_DAY || mGraphPoint.length == 1) {
                for (PointF point : mGraphPoint) {
                    if (point != null && point.y != INVALID_VALUE) {
                        final float pX = point.x;
                        final float pY = point.y;
                        final float X1 = (X_OFFSET + GRID_SIZE * pX / mGraphLength);
                        final float Y1 = (Y_MARGIN_TOP + BACK_SIZE * (mMaxValue - pY) / valueRange);
                        if (mGraphLength != MINUTE_PER_DAY) {
                            if (mGraphLength < MINUTE_PER_DAY) {
                                // A filled circle overdrawn by a smaller background-colour circle
                                // leaves a ring.
                                canvas.drawCircle(X1, Y1, 6 * metrics.density, mGraphPaint2);
                                canvas.drawCircle(X1, Y1, 4 * metrics.density, mBackPaint);
                            }
                            else {
                                canvas.drawCircle(X1, Y1, 4 * metrics.density, mGraphPaint2);
                                canvas.drawCircle(X1, Y1, 2 * metrics.density, mBackPaint);
                            }
                        } else {
                            canvas.drawCircle(X1, Y1, 2 * metrics.density, mGraphPaint2);
                        }
                    }
                }
            }
        }
    }
}
