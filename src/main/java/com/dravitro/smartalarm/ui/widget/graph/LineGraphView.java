/*
 * Plots the data points as a connected line, straight or smoothed with quadratic curves, and fills
 * the region under it with a vertical gradient of the line color that fades to transparent. Points
 * are spaced evenly from the left edge to the right edge of the draw area. Labels go under their
 * points, skipping points when the total label width is large compared with the area width. Label
 * widths, x-axis text height and the gradient are recomputed on every invalidate and size change.
 * prepareData and updateLabels choose a value whose points pulse as a growing and shrinking dot.
 */
package com.dravitro.smartalarm.ui.widget.graph;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;

import com.dravitro.smartalarm.ResourceIds;
import com.dravitro.smartalarm.util.AppUi;

import java.util.List;

/**
 * A View that contains a line graph. Looks best when each point has its label set.
 */
public class LineGraphView extends GraphView {

    private static final int DEFAULT_LINE_COLOR = Color.parseColor("#8803C1DD");
    /**
     * Line thickness in pixels, taken from the first styled attribute or 4dp when that attribute
     * is absent.
     */
    private int strokeWidth2;
    private float highlightValue;
    private ValueAnimator pulseAnimator;

    private int lineColor;

    /**
     * When true, each step is a quadratic curve ending midway between points; onDraw reads it on
     * every frame.
     */
    private boolean smooth = false;

    private final Paint linePaint;
    private final Paint labelPaint3;
    /**
     * Rebuilt in each onDraw and reset at the end of it, so it carries nothing between frames.
     */
    private final Path linePath;
    private final Path fillPath;

    private Paint gradientPaint;

    /**
     * Sum of the measured widths of all labels, which onDraw uses to decide how many labels to
     * skip.
     */
    private float totalTextWidth;
    private float xAxisTextHeight;

    private int maxLines = 1;

    public void setSmooth(boolean smooth) {
        this.smooth = smooth;
    }

    public LineGraphView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineGraphView(Context context) {
        this(context, null);
    }

    public LineGraphView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        final TypedArray styles = context.obtainStyledAttributes(attrs, ResourceIds.Styleables.LineGraphView,
                defaultStyle, 0);

        if (styles != null) {
            // -1 marks a missing attribute so the dp default can be applied.
            strokeWidth2 = styles.getDimensionPixelSize(0, -1);
            if (strokeWidth2 == -1) {
                strokeWidth2 = AppUi.dpToPx(context, 4);
            }
            // hasValue tells an absent color apart from an explicit one, since -1 is itself a
            // valid color (opaque white).
            lineColor = styles.getColor(1, -1);
            if (!styles.hasValue(1)) {
                lineColor = DEFAULT_LINE_COLOR;
            }
            // If no attributes are obtained, the stroke width and line color stay 0. The view has
            // no size yet here, so onSizeChanged and invalidate rebuild the gradient later.
            updateGradient();
            styles.recycle();
        }
        labelPaint3 = createLabelPaint(context, labelColor, labelTextSize, Paint.Align.CENTER);
        linePath = new Path();
        fillPath = new Path();
        linePaint = new Paint();
        linePaint.setStrokeWidth(strokeWidth2);
        linePaint.setColor(lineColor);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override public void prepareData() {
        this.highlightValue = getMinValue();
        restartAnimation();
    }

    @Override public void updateLabels() {
        this.highlightValue = getMaxValue();
        restartAnimation();
    }

    /**
     * The dot's stroke grows from the current width to four times that width and back over 600 ms,
     * then repeats twice more. The animator is built once, so later stroke changes do not alter
     * this range.
     */
    private void restartAnimation() {
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
        } else {
            float curStroke = linePaint.getStrokeWidth();
            pulseAnimator = ObjectAnimator.ofFloat(curStroke, curStroke * 4, curStroke).setDuration(600);
            pulseAnimator.setRepeatCount(2);
            pulseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    postInvalidate();
                }
            });
        }
        pulseAnimator.start();
    }

    /**
     * Label metrics and the gradient are refreshed before the base class handles the new size.
     */
    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        computeTextWidths();
        updateTextSize();
        updateGradient();
        super.onSizeChanged(width, height, oldWidth, oldHeight);
    }

    @Override public void setData(DataSource newSource) {
        super.setData(newSource);
        postInvalidate();
    }

    /**
     * Every invalidate also remeasures labels and rebuilds the gradient, so changed data is
     * measured before the next draw.
     */
    @Override public void invalidate() {
        super.invalidate();
        computeTextWidths();
        updateTextSize();
        updateGradient();
    }

    /**
     * Measures each whole label as a single run of text, newlines included, and adds the widths.
     */
    private void computeTextWidths() {
        totalTextWidth = 0f;
        Rect bounds = new Rect();
        for (Point point : getPoints()) {
            String label = point.label;
            if (label != null) {
                totalTextWidth += labelPaint3.measureText(label);
                labelPaint3.getTextBounds(label.replaceAll("\n", " "), 0, label.length(), bounds);
            }
        }
    }

    /**
     * The text size is never reduced here; only the line count changes the space kept below the
     * plot. Example: size 12 with three-line labels gives 12 * 3 * 1.25 = 45.
     */
    private void updateTextSize() {
        // Use the default text size; the x-axis text height grows with the number of label lines.
        float candidateSize = labelTextSize;
        labelPaint3.setTextSize(candidateSize);

        maxLines = 1;
        for (Point point : getPoints()) {
            final String label = point.label;
            if (label == null) {
                continue;
            }
            String[] lines = label.split("\n");
            maxLines = Math.max(maxLines, lines.length);
        }
        this.xAxisTextHeight = (candidateSize * maxLines) * 1.25f;

    }

    /**
     * The gradient runs from the top of the draw area to its bottom. It starts as the line color
     * at one sixth of its alpha and is fully transparent from 90% of the height down. Example:
     * alpha 120 becomes 20. The paint is created once; only its shader is replaced.
     */
    private void updateGradient() {
        if (gradientPaint == null) {
            gradientPaint = new Paint();
            gradientPaint.setDither(true);
        }
        final Rect r = getDrawArea();
        int gradColor = Color.argb(Color.alpha(lineColor) / 6, Color.red(lineColor),
                Color.green(lineColor), Color.blue(lineColor));
        LinearGradient gradient = new LinearGradient(r.left, r.top, r.left, r.bottom,
                new int[] { gradColor, 0x00ffffff, 0x00ffffff },
                new float[] { 0, 0.9f, 1 }, Shader.TileMode.MIRROR);
        gradientPaint.setShader(gradient);
    }

    @Override protected float getXAxisTextHeight() {
        return xAxisTextHeight;
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final List<Point> points = getPoints();
        final Rect area = getDrawArea();
        float lastX = area.left;
        float lastY = area.bottom;
        // A label is drawn on every maxLabels-th point. Example: labels totaling 1000 pixels over
        // a 400-pixel area give 5, so points 0, 5, 10 and so on are labeled. Short labels keep the
        // value at 1, which labels every point.
        final int maxLabels = Math.max(1, (int) ((totalTextWidth * 2) / area.width()));
        int index = 0;
        int ymax = points.size() - 1;
        float xstep = 0.0f;
        if(ymax >= 1)
        {
            // This is float division. Example: width 400 with 7 points gives a step of about
            // 66.67, so the last point lands at 400. A single point stays at
            // the left edge with a step of 0.
            xstep = (float) area.width() / (ymax);
        }

        // Label baselines start one line height below the plot bottom.
        final int baseline = area.bottom + (int) (xAxisTextHeight / maxLines);

        for (Point point : points) {
            final float x = area.left + index * xstep;
            // The height rate is a fraction of the area height, measured up from the bottom.
            final float y = area.bottom - (area.height() * point.heightRate);
            // The first point starts the path. In smooth mode each later point adds a curve ending
            // midway between it and the previous point, so the path trails half a step behind; the
            // lineTo after the loop completes it.
            if (index == 0) {
                linePath.moveTo(x, y);
            } else if (smooth) {
                // Use last (x, y) as control.
                linePath.quadTo(lastX, lastY, (x + lastX) / 2f, (y + lastY) / 2f);
            } else {
                linePath.lineTo(x, y);
            }

            // The stroke is swapped for the animated width to draw the dot and then restored, so
            // the line itself keeps its normal width.
            final boolean highlighted = pulseAnimator != null && pulseAnimator.isRunning() &&
                    highlightValue == point.heightRate;
            if (highlighted) {
                float originalStroke = linePaint.getStrokeWidth();
                linePaint.setStrokeWidth((float) pulseAnimator.getAnimatedValue());
                canvas.drawCircle(x, y, 1, linePaint);
                linePaint.setStrokeWidth(originalStroke);
            }

            if (index % maxLabels == 0 && point.label != null) {
                drawLabel(canvas, point.label, (int) x, baseline);
            }

            index += 1;
            lastX = x;
            lastY = y;
        }
        // Connects the last midpoint to the final point, which the curve loop leaves undrawn.
        if (smooth) {
            linePath.lineTo(lastX, lastY);
        }

        // Finally, draw the line.
        canvas.drawPath(linePath, linePaint);
        // This has to run before the reset below, because the fill is built from linePath.
        drawAxes(canvas);
        linePath.reset();
    }

    /**
     * The line path is closed down to the bottom-right and bottom-left corners of the draw area to
     * form the filled region. With no points, nothing is drawn.
     */
    private void drawAxes(Canvas canvas) {
        if (linePath.isEmpty()) {
            return;
        }
        final Rect r = getDrawArea();

        fillPath.set(linePath);
        fillPath.lineTo(r.right, r.bottom);
        fillPath.lineTo(r.left, r.bottom);
        canvas.drawPath(fillPath, gradientPaint);
        fillPath.reset();
    }

    /**
     * Labels are centered on x by default. If any line would cross the left edge, the text starts
     * at x instead, and if one would cross the right edge, the text ends at x. Right alignment
     * wins when both apply. The earlier alignment is restored at the end so later labels start out
     * centered.
     */
    private void drawLabel(Canvas c, String text, int x, int bottom) {
        String[] lines = text.split("\n");
        int y = 0;
        int minX = x, maxX = x;
        for (String line : lines) {
            int w = (int) (labelPaint3.measureText(line) / 2);
            minX = Math.min(minX, x - w);
            maxX = Math.max(maxX, x + w);
        }
        Paint.Align align = null;
        final Rect area = getDrawArea();
        if (minX < area.left) {
            align = labelPaint3.getTextAlign();
            labelPaint3.setTextAlign(Paint.Align.LEFT);
        }
        if (area.right < maxX) {
            if (align == null) align = labelPaint3.getTextAlign();
            labelPaint3.setTextAlign(Paint.Align.RIGHT);
        }
        for (String line : lines) {
            c.drawText(line, x, bottom + y, labelPaint3);
            y += labelPaint3.getTextSize();
        }
        if (align != null) {
            labelPaint3.setTextAlign(align);
        }
    }
}
