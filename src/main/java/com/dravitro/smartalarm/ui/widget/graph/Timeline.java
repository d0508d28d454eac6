/*
 * Draws time segments as colored bars along a horizontal time axis. Each bar's left and right
 * edges come from its start and end within the session, and its height is a fraction of the plot
 * height. setSegments converts segment start times to seconds from the session start. onDraw
 * renders everything into a cached bitmap, which is rebuilt only after a setter, a size change or
 * a touch marks it dirty. Touching or dragging inside the plot shows a vertical cursor with a time
 * label at the top; lifting or cancelling removes it.
 */
package com.dravitro.smartalarm.ui.widget.graph;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dravitro.smartalarm.ResourceIds;

import java.util.ArrayList;
import java.util.List;

public class Timeline extends View {

    private static final int DEFAULT_LABEL_FONT_COLOR = Color.BLACK;
    private static final int DEFAULT_TEXT_BACKGROUND_COLOR = Color.WHITE;
    private static final String LABEL_FONT_NAME = "fonts/Roboto-Thin.ttf";
    private static final float DEFAULT_TEXT_PADDING = 0;
    private final Paint cursorPaint = new Paint();
    private final Paint labelPaint = new Paint();
    private final Paint labelBackgroundPaint = new Paint();
    private final Rect textBounds = new Rect();
    private List<Segment> segments;
    private final Paint barPaint = new Paint();
    private final Rect barRect = new Rect();
    /**
     * Space around the cursor label text inside its background box; twice this amount is also kept
     * above the tallest possible bar.
     */
    private float textPadding = DEFAULT_TEXT_PADDING;
    /**
     * True when the cached bitmap no longer matches the data, paints or size; onDraw clears it
     * after redrawing.
     */
    private boolean dirty;
    /**
     * Padded drawing rectangle in view coordinates, built on the first draw; touches outside it do
     * not move the cursor.
     */
    private Rect plotBounds;
    private TimeScale timeRange;
    /** The duration of this graph in seconds. */
    private long totalSeconds;
    /**
     * Plot-sized bitmap holding the last rendering, drawn at the padding offset on every onDraw.
     */
    private Bitmap cache;
    /**
     * Cursor position in pixels from the plot's left edge, or -1 when no cursor is shown.
     */
    private int cursorX;
    private String cursorLabel;

    public Timeline(Context context) {
        this(context, null);
    }

    public Timeline(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Timeline(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        segments = new ArrayList<Segment>();
        dirty = false;
        cursorX = -1;

        // If no styled font size is given, the label size stays 0.
        float labelFontSize = 0;
        int fontColor = DEFAULT_LABEL_FONT_COLOR;
        int backgroundColor = DEFAULT_TEXT_BACKGROUND_COLOR;
        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs,
                ResourceIds.Styleables.Timeline, defaultStyle, 0);
        if (styledAttributes != null) {
            try {
                labelFontSize = styledAttributes.getDimension(0, 0);
                fontColor = styledAttributes.getColor(1, DEFAULT_LABEL_FONT_COLOR);
                backgroundColor = styledAttributes.getColor(2, DEFAULT_TEXT_BACKGROUND_COLOR);
                this.textPadding = styledAttributes.getDimension(3, textPadding);
            } finally {
                styledAttributes.recycle();
            }
        }

        barPaint.setAlpha(255);
        // Asset fonts are skipped in edit mode, where the layout editor renders the view.
        if (!isInEditMode()) {
            labelPaint.setTypeface(Typeface.createFromAsset(context.getAssets(), LABEL_FONT_NAME));
        }
        labelPaint.setAntiAlias(true);
        labelPaint.setStyle(Paint.Style.STROKE);
        labelPaint.setTextAlign(Paint.Align.LEFT);
        labelPaint.setTextSize(labelFontSize);
        labelPaint.setColor(fontColor);

        labelBackgroundPaint.setAntiAlias(true);
        labelBackgroundPaint.setColor(backgroundColor);

        // The cursor line uses the label background color, and setTextBackgroundColor changes both
        // together.
        cursorPaint.setColor(backgroundColor);
        cursorPaint.setStrokeWidth(2);
        cursorPaint.setAntiAlias(true);
    }

    public List<Segment> getBars() {
        return segments;
    }

    /**
     * Segment positions change from absolute milliseconds to seconds after start. Example: a
     * segment starting 1,800,000 ms after start with duration 600 gets startX 1800 and endX 2400.
     * The list is kept by reference, and its segments are changed in place.
     */
    public void setSegments(Time start, Time end, List<Segment> segments) {
        this.timeRange = new TimeScale(start.toMillis(false), end.toMillis(false));
        // Integer division drops any leftover milliseconds.
        this.totalSeconds = (end.toMillis(false) - start.toMillis(false)) / DateUtils.SECOND_IN_MILLIS;
        this.segments = segments;

        // Make sure the segments have the correct unit (seconds instead of millis) and start time.
        final long startTimeMs = start.toMillis(false);
        for (Segment segment : segments) {
            segment.startX = (segment.startMillis - startTimeMs) / DateUtils.SECOND_IN_MILLIS;
            segment.endX = segment.startX + segment.duration;
        }

        dirty = true;
        postInvalidate();
    }

    public void setLabelFontSize(float size) {
        labelPaint.setTextSize(size);
        dirty = true;
        postInvalidate();
    }

    public void setLabelFontColor(int color) {
        labelPaint.setColor(color);
        dirty = true;
        postInvalidate();
    }

    public void setTextBackgroundColor(int color) {
        labelBackgroundPaint.setColor(color);
        cursorPaint.setColor(color);
        dirty = true;
        postInvalidate();
    }

    public void setTextPadding(float padding) {
        textPadding = padding;
        dirty = true;
        postInvalidate();
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        dirty = true;
    }

    @Override public void onDraw(Canvas c) {
        if (cache == null || dirty) {
            // h and w are the bottom and right edges inside the padding, so p1 and p2 below are
            // the plot width and height.
            int h = getHeight() - getPaddingBottom();
            int w = getWidth() - getPaddingRight();
            int x = getPaddingLeft();
            int y = getPaddingTop();

            if (plotBounds == null) {
                plotBounds = new Rect(x, y, w, h);
            } else {
                plotBounds.set(x, y, w, h);
            }
            int p1 = w - x;
            int p2 = h - y;
            if (timeRange != null && !timeRange.hasPrecisionLoss()) {
                timeRange.setFloatRange(p1);
            }

            // A new bitmap is allocated on every redraw; a plot width or height of zero or less
            // makes createBitmap throw.
            cache = Bitmap.createBitmap(p1, p2, Bitmap.Config.ARGB_8888);
            Canvas cacheCanvas = new Canvas(cache);
            cacheCanvas.drawColor(0);

            if (segments.size() > 0) {
                // The height of "$" gives the label text height. y2 is the plot height minus that
                // height and twice the padding, which leaves room for the cursor label above any
                // bar.
                labelPaint.getTextBounds("$", 0, 1, textBounds);
                final int y2 = p2 - (Math.abs(textBounds.top - textBounds.bottom)
                        + (int) (textPadding * 2));
                // Pixels per second. Example: an 800-pixel plot over 28800 seconds gives about
                // 0.0278, so a segment from 1800 to 2400 seconds spans pixels 50 to 66.
                final float x2 = (float) p1 / (float) totalSeconds;
                for (Segment bar : segments) {
                    final float bh = y2 * bar.heightFraction;
                    final float by = p2 - bh;
                    barRect.left = (int) (bar.startX * x2);
                    barRect.right = (int) (bar.endX * x2);
                    // A zero-height segment collapses to the bottom edge instead of becoming a
                    // one-pixel bar.
                    barRect.top = (bh > 0) ? ((int) by) : p2;
                    barRect.bottom = p2;
                    barPaint.setColor(bar.color);
                    cacheCanvas.drawRect(barRect, barPaint);

                    bar.path.addRect(new RectF(barRect.left, 0, barRect.right, p1), Path.Direction.CW);
                    bar.region.set(barRect.left, 0, barRect.right, p1);
                }

                // The cursor is drawn into the cached bitmap, which is why every handled touch
                // marks the cache dirty.
                if (cursorX != -1) {
                    cacheCanvas.drawLine(cursorX, 0, cursorX, p2, cursorPaint);
                    String label = cursorLabel;
                    labelPaint.getTextBounds(label, 0, label.length(), textBounds);

                    int textDirection;
                    final float controlPointOffset = textPadding * 2;
                    float labelWidth = textBounds.right + controlPointOffset;
                    float textHeight = Math.abs(textBounds.top - textBounds.bottom) + controlPointOffset;
                    // When the label box would run past the right plot edge, the box extends to
                    // the left of the cursor and the text is right-aligned.
                    if (cursorX + labelWidth > p1) {
                        labelPaint.setTextAlign(Paint.Align.RIGHT);
                        textDirection = -1;
                    } else {
                        labelPaint.setTextAlign(Paint.Align.LEFT);
                        textDirection = 1;
                    }
                    cacheCanvas.drawRect(cursorX, 0, cursorX + (labelWidth * textDirection),
                            textHeight, labelBackgroundPaint);
                    // The text anchor is padding to the right of the cursor, and its baseline sits
                    // padding above the bottom of the box.
                    cacheCanvas.drawText(label, cursorX + textPadding,
                            textHeight - textPadding, labelPaint);
                }

            }
            dirty = false;
        }
        c.drawBitmap(cache, getPaddingLeft(), getPaddingTop(), null);
    }

    /**
     * Down and move inside plotBounds place the cursor and format the time under it; up, cancel
     * and outside clear it. Any other action is also reported as handled, and every handled event
     * redraws the cache. A down outside plotBounds returns false, so Android sends this view no
     * further events of that gesture.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            {
                if (plotBounds != null && timeRange != null &&
                        plotBounds.contains((int) event.getX(), (int) event.getY())) {
                    // The touch x is shifted by the left padding to match cache coordinates, which
                    // start at the padding.
                    float xOffset = event.getX() - getPaddingLeft();
                    cursorX = (int) xOffset;
                    long cursorTimestamp = timeRange.toTimestamp(xOffset);
                    cursorLabel = DateUtils.formatDateTime(getContext(), cursorTimestamp,
                            DateUtils.FORMAT_SHOW_TIME);
                    handled = true;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            {
                cursorX = -1;
                handled = true;
                break;
            }
            default:
                handled = true;
                break;
        }
        if (handled) {
            dirty = true;
            postInvalidate();
        }
        return handled;
    }

    /**
     * One colored bar on the timeline. Callers supply color, height fraction, start millis and
     * duration in seconds; setSegments fills in startX and endX.
     */
    public static class Segment {
        public int color;
        public float heightFraction;
        /** The duration of this segment in seconds. */
        public float duration;
        /** The start time of this segment in milliseconds. */
        public long startMillis;
        /** The start time of this segment in seconds since the session start. */
        public float startX;
        /** The end time of this segment in seconds since the session start. */
        public float endX;
        private Region region = new Region();
        private Path path = new Path();

        public Segment(int color, float heightFraction, long startMillis, long duration) {
            this.color = color;
            this.heightFraction = heightFraction;
            this.startMillis = startMillis;
            this.duration = duration;
        }
    }
}
