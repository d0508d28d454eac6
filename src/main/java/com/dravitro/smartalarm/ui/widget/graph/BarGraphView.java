/*
 * Draws one vertical bar per data point, with bar height taken from the point's height rate and
 * each label centered under its bar. Bars whose value exactly equals the maximum get one color,
 * and bars equal to the minimum get another. Label text shrinks until every label line fits one
 * bar's width, and the height this needs is reported to the base class as the x-axis text area.
 * prepareData and updateLabels pick a value to highlight and restart a two-second fade, during
 * which bars with that value ease from opaque to the normal bar alpha.
 */
package com.dravitro.smartalarm.ui.widget.graph;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;

import com.dravitro.smartalarm.ResourceIds;

/**
 * A view that shows a bunch of vertical bars for each element in the series. Looks best when each
 * point has its label set.
 */
public class BarGraphView extends GraphView {

    private static final int GREEN_COLOR = Color.parseColor("#8824B160");
    private static final int RED_COLOR = Color.parseColor("#88BB3C3C");
    private static final int BLUE_COLOR = Color.parseColor("#8803C1DD");
    private final Paint barPaint;
    private final Paint maxBarPaint;
    private final Paint minBarPaint;
    private final Rect barRect = new Rect();
    /**
     * Used both to measure labels in updateTextSize and to draw them, so the size chosen there is
     * the size that gets drawn.
     */
    private final Paint labelPaint2;
    /**
     * Created by the first restartAnimation and reused after that; it is null until then, and
     * onDraw checks for that.
     */
    private ValueAnimator animator2;
    /**
     * Height kept below the bars for labels: text size times line count times 1.25.
     */
    private float xAxisTextHeight;

    /**
     * Only bars whose height rate is exactly equal to this value are faded while the animator
     * runs.
     */
    private float highlightValue;
    /**
     * Largest number of newline-separated lines in any label, never less than 1.
     */
    private int maxLines = 1;
    private int barColor, maxBarColor, minBarColor, barAlpha;

    public BarGraphView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BarGraphView(Context context) {
        this(context, null);
    }

    public BarGraphView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        final TypedArray styles = context.obtainStyledAttributes(attrs, ResourceIds.Styleables.BarGraphView,
                defaultStyle, 0);
        // If no attributes are obtained, the three colors stay 0.
        if (styles != null) {
            barColor = styles.getColor(0, BLUE_COLOR);
            maxBarColor = styles.getColor(1, GREEN_COLOR);
            minBarColor = styles.getColor(2, RED_COLOR);
            styles.recycle();
        }
        // onDraw sets each paint's alpha to this value on every bar, so all three colors are drawn
        // with the regular bar color's alpha.
        barAlpha = Color.alpha(barColor);
        barPaint = new Paint();
        barPaint.setColor(barColor);
        barPaint.setAlpha(barAlpha);
        maxBarPaint = new Paint(barPaint);
        maxBarPaint.setColor(maxBarColor);
        minBarPaint = new Paint(barPaint);
        minBarPaint.setColor(minBarColor);
        labelPaint2 = createLabelPaint(context, labelColor, labelTextSize, Paint.Align.CENTER);
    }

    /**
     * Highlights bars holding the minimum value.
     */
    @Override public void prepareData() {
        highlightValue = getMinValue();
        restartAnimation();
    }

    /**
     * Highlights bars holding the maximum value.
     */
    @Override public void updateLabels() {
        highlightValue = getMaxValue();
        restartAnimation();
    }

    @Override public void setData(DataSource newSource) {
        super.setData(newSource);
        updateTextSize();
        postInvalidate();
    }

    /**
     * A running fade is cancelled and started again, so repeated calls restart from 255 instead of
     * stacking animators. The animator is built only once, so its end alpha is the barAlpha at
     * that moment, and each frame only requests a redraw.
     */
    private void restartAnimation() {
        if (animator2 != null) {
            animator2.cancel();
        } else {
            animator2 = ObjectAnimator.ofInt(255, barAlpha).setDuration(2000);
            animator2.setInterpolator(new DecelerateInterpolator());
            animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    postInvalidate();
                }
            });
        }
        animator2.start();
    }

    /**
     * Bar width depends on the draw area width, so labels must be refitted whenever the view is
     * resized.
     */
    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        updateTextSize();
        postInvalidate();
    }

    /**
     * candidateSize only ever decreases across all labels, so the final size is the largest
     * whole-step size at which the widest line of any label fits one bar. Example: at size 20 a
     * line measuring 120 against a bar width of 100 steps down until it measures 100 or less. At
     * size 0 the loop stops even if the line still does not fit.
     */
    private void updateTextSize() {
        // Start with the default text size, and if that is too large, gradually make it smaller.
        float candidateSize = labelTextSize;
        labelPaint2.setTextSize(candidateSize);

        final float availableTextWidth = getBarWidth();

        maxLines = 1;
        for (Point point : getPoints()) {
            final String label = point.label;
            if (label == null) {
                continue;
            }
            String[] lines = label.split("\n");
            maxLines = Math.max(maxLines, lines.length);
            for (String line : lines) {
                while (labelPaint2.measureText(line) > availableTextWidth && candidateSize > 0) {
                    candidateSize -= 1;
                    labelPaint2.setTextSize(candidateSize);
                }
            }
        }
        // Example: size 16 with two-line labels gives 16 * 2 * 1.25 = 40 pixels.
        this.xAxisTextHeight = (candidateSize * maxLines) * 1.25f;

    }

    @Override protected float getXAxisTextHeight() {
        return xAxisTextHeight;
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final float barInteriorWidth = getBarWidth();
        final Rect area = getDrawArea();

        float max = getMaxValue();
        float min = getMinValue();

        // Example: a draw area 390 wide with 3 points gives a bar width of 100, a step of 130 and
        // a left padding of 15, which is half the 30-pixel gap between bars.
        final int step = (int) (barInteriorWidth * 1.3f); // total width allocated to each bar
        final int baseline = area.bottom;
        final int strokeWidth = (int) (0.3f * barInteriorWidth / 2);
        int x = area.left + strokeWidth; // padding

        // Plot the bars, highlighting the min and max bars.
        Paint p;
        for (Point point : getPoints()) {
            float value = point.heightRate;

            // Because the max test comes first, a bar equal to both extremes (all values equal)
            // uses the max color.
            final boolean isMin = value == min;
            final boolean isMax = value == max;

            if (isMax) {
                p = maxBarPaint;
            } else if (isMin) {
                p = minBarPaint;
            } else {
                p = barPaint;
            }

            int rx = (int) (x + barInteriorWidth);
            // The height rate is a fraction of the area height. With height 200 and value 0.25 the
            // top is area.top + 150, which leaves a bar 50 pixels tall.
            int ry = (int) (area.top + (area.height() * (1 - value)));

            barRect.set(x, ry, rx, baseline);
            // The shared paint's alpha is set on every bar, so a highlighted bar's animated alpha
            // does not carry over to the next bar using that paint.
            p.setAlpha((animator2 != null && animator2.isRunning()
                    && highlightValue == value) ? (int) animator2.getAnimatedValue() : barAlpha);
            canvas.drawRect(barRect, p);

            // draw label
            if (point.label != null) {
                // The first line's baseline sits one line height (xAxisTextHeight / maxLines)
                // below the bars.
                drawMultilineText(canvas, point.label, (int) (x + barInteriorWidth / 2), (int) (xAxisTextHeight / maxLines) + baseline);
            }

            x += step;
        }
    }

    /**
     * Each bar gets 1.3 bar widths of space, so n bars exactly fill the draw area. With no points
     * the divisor is 0 and the float result is not finite.
     */
    private float getBarWidth() {
        int numBars = getPoints().size();
        return getDrawArea().width() / (numBars * 1.3f);
    }

    /**
     * Each line is centered at x and moves down by the paint's text size.
     */
    private void drawMultilineText(Canvas canvas, String text, int x, int bottom) {
        String[] lines = text.split("\n");
        int y = 0;
        for (String line : lines) {
            canvas.drawText(line, x, bottom + y, labelPaint2);
            y += labelPaint2.getTextSize();
        }
    }

}
