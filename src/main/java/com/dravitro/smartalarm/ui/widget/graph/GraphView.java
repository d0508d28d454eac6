/*
 * Draws a chart background whose grid, y-axis labels and dashed average line come from a
 * DataSource given to setData; subclasses draw the data itself and may reserve space below the
 * grid through getXAxisTextHeight. onSizeChanged stores the padded bounds, and the width of the
 * label column is measured on demand and cached until the next invalidate or size change. onDraw
 * paints the grid first and then the average line. The average line shows only while the animation
 * started by playAnimation runs, and it fades out over three seconds.
 */
package com.dravitro.smartalarm.ui.widget.graph;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.dravitro.smartalarm.ResourceIds;
import com.dravitro.smartalarm.util.AppUi;

import java.util.Collections;
import java.util.List;

public abstract class GraphView extends View {
    public static final String TAG = GraphView.class.getSimpleName();

    /**
     * One data value as a fraction of the plot height, with its label; the constructor rejects
     * fractions outside 0 to 1.
     */
    public static class Point {
        public final float heightRate;
        public final String label;

        public Point(float heightRate, String label) {
            if (heightRate < 0 || heightRate > 1) {
                throw new IllegalArgumentException("Height rate must be in range [0..1]. Passed value is " + heightRate);
            }
            this.heightRate = heightRate;
            this.label = label;
        }

    }

    /**
     * drawAxes asks for labels 0 to getLabelCount inclusive, so a count of 10 means 11 grid lines;
     * getFraction places a label as a fraction of grid height measured down from the top.
     */
    public interface DataSource {
        int getLabelCount();
        String getLabel(int labelNo);
        float getFraction(int labelNo);
        List<Point> getPointList();
        String getAverageLabel();
        float getAverage();
        String getMaxLabel();
        float getMaximum();
        String getMinLabel();
        float getMinimum();

    }

    /**
     * Created by the first playAnimation and reused after that; its value runs from 1 down to 0
     * and is used as an alpha multiplier.
     */
    private ValueAnimator animator;
    private int strokeWidth;
    private float dashSize;
    private int axisColor;
    private int highlightColor;
    private int labelSize;
    private float yAxisPadding;
    protected int labelColor;
    protected int labelTextSize;
    /**
     * Label column width plus yAxisPadding, or null when it must be measured again.
     */
    private Float cachedYAxisWidth;
    private final Rect contentBounds;
    /**
     * Shared by every drawAverageLine call, which resets it after drawing so segments do not build
     * up across frames.
     */
    private final Path path = new Path();
    protected final Paint axisPaint;
    private final Paint labelPaint;
    private final Paint averagePaint;
    private DataSource dataSource;

    public GraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attributes are read by their index within ResourceIds.Styleables.GraphView. A result of -1 marks a
        // missing dimension, which is then replaced by a dp or sp default.
        final TypedArray array = context.obtainStyledAttributes(attrs, ResourceIds.Styleables.GraphView, defStyle, 0);
        if (array != null) {
            // Common attributes
            strokeWidth = array.getDimensionPixelSize(0, -1);
            if (strokeWidth == -1) strokeWidth = AppUi.dpToPx(context, 1);

            dashSize = array.getDimensionPixelSize(2, -1);
            if (dashSize == -1) dashSize = AppUi.dpToPx(context, 4);

            yAxisPadding = array.getDimensionPixelSize(5, -1);
            if (yAxisPadding == -1) yAxisPadding = AppUi.dpToPx(context, 8);

            axisColor = array.getColor(1, Color.parseColor("#33ffffff"));
            highlightColor = array.getColor(3, Color.parseColor("#33ffffff"));

            labelSize = array.getDimensionPixelSize(4, -1);
            if (labelSize == -1) labelSize = AppUi.spToPx(context, 14);

            labelColor = array.getColor(7, Color.parseColor("#33ffffff"));
            labelTextSize = array.getDimensionPixelSize(6, -1);
            if (labelTextSize == -1) labelTextSize = AppUi.spToPx(context, 14);

            array.recycle();
        }

        contentBounds = new Rect();

        axisPaint = new Paint();
        axisPaint.setStrokeWidth(strokeWidth);
        axisPaint.setColor(axisColor);

        // Right-aligned, so each y label ends at the x passed to drawText.
        labelPaint = createLabelPaint(context, labelColor, labelSize, Paint.Align.RIGHT);

        averagePaint = new Paint();
        averagePaint.setColor(labelColor);
        averagePaint.setStyle(Paint.Style.STROKE);
        // The dash is half of dashSize and the gap is the full dashSize; the 4 dp default gives 2
        // dp dashes, 4 dp gaps and a 2 dp stroke.
        averagePaint.setPathEffect(new DashPathEffect(new float[]{dashSize / 2, dashSize}, 0));
        averagePaint.setStrokeWidth(dashSize / 2);
    }

    public GraphView(Context context) {
        this(context, null);
    }

    public GraphView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void playAnimation() {
        restartAnimation();
    }

    /**
     * A second call while the animation runs cancels it and starts again from 1, so the fade
     * always begins at full opacity.
     */
    private void restartAnimation() {
        if (animator != null) {
            animator.cancel();
        }
        else {
            animator = ObjectAnimator.ofFloat(1, 0).setDuration(3000);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override public void onAnimationUpdate(ValueAnimator animator) {
                    // Each frame asks for a redraw, so onDraw reads the new animated value.
                    postInvalidate();
                }
            });
        }
        animator.start();
    }


    private void drawAverageLine(Canvas canvas, Rect contentBounds) {
        // Before the first playAnimation and after the fade ends, no average line is drawn.
        final boolean inProgress = animator != null && animator.isRunning();
        if (inProgress) {
            // The average is measured up from the bottom of the draw area: with top 20, bottom 220
            // and an average of 0.25, y = 220 - 200 * 0.25 = 170.
            final float y = contentBounds.bottom - contentBounds.height() * getAverageValue();
            final int alpha = averagePaint.getAlpha();
            // The alpha is restored after drawing, so each frame scales the base alpha and the
            // fades do not compound.
            averagePaint.setAlpha((int) (alpha * (Float) animator.getAnimatedValue()));
            path.moveTo(contentBounds.left, y);
            path.lineTo(contentBounds.right, y);
            canvas.drawPath(path, averagePaint);
            averagePaint.setAlpha(alpha);
            path.reset();
        }
    }

    protected Paint createLabelPaint(Context context, int color, int textSize, Paint.Align align) {
        final Paint paint = new Paint();
        paint.setColor(color);
        paint.setTextSize(textSize);
        paint.setTextAlign(align);
        return paint;
    }

    public abstract void prepareData();

    public abstract void updateLabels();

    public void setData(DataSource dataSource) {
        this.dataSource = dataSource;
        postInvalidate();
    }

    /**
     * Clearing the cache here makes labels from a changed data source get measured again on the
     * next draw.
     */
    @Override public void invalidate() {
        super.invalidate();
        cachedYAxisWidth = null;
    }

    /**
     * With no data source, the getters return an empty list, 0 or "", so drawing code needs no
     * null checks.
     */
    protected List<Point> getPoints() {
        return dataSource != null ? dataSource.getPointList() : Collections.<Point>emptyList();
    }

    public float getAverageValue() {
        return dataSource != null ? dataSource.getAverage() : 0;
    }

    public float getMaxValue() {
        return dataSource != null ? dataSource.getMaximum() : 0;
    }

    public float getMinValue() {
        return dataSource != null ? dataSource.getMinimum() : 0;
    }

    public String getAverageValueText() {
        return dataSource != null ? dataSource.getAverageLabel() : "";
    }

    public String getMaxValueText() {
        return dataSource != null ? dataSource.getMaxLabel() : "";
    }

    public String getMinValueText() {
        return dataSource != null ? dataSource.getMinLabel() : "";
    }


    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        cachedYAxisWidth = null;
        contentBounds.set(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The grid is painted first so the average line lies on top of it.
        drawAxes(canvas);
        drawAverageLine(canvas, getDrawArea());
    }

    private void drawAxes(Canvas canvas) {
        if (dataSource != null) {
            // Half a text height is kept above the top line, and each label's baseline sits that
            // far below its line, which roughly centres the text on it.
            final float textHalfHeight = (labelPaint.getTextSize() / 2);
            final int labelCount = dataSource.getLabelCount();
            // The grid runs from top + textHalfHeight to bottom - getXAxisTextHeight(), the same
            // span that getDrawArea covers, so the average line uses the grid's scale.
            final float gridHeight = contentBounds.height() - getXAxisTextHeight() - textHalfHeight;
            final float lineStartX = contentBounds.left + getYAxisTextWidth();
            final float lineStopX = contentBounds.right;
            // Labels end half of yAxisPadding before the grid, so the widest label has half the
            // padding on each side.
            final float yLabelX = contentBounds.left + getYAxisTextWidth() - yAxisPadding / 2;

            for (int i = 0; i <= labelCount; i++) {
                final float lineY = contentBounds.top + textHalfHeight + gridHeight * dataSource.getFraction(i);
                canvas.drawLine(lineStartX, lineY, lineStopX, lineY, axisPaint);
                canvas.drawText(dataSource.getLabel(i), yLabelX, lineY + textHalfHeight, labelPaint);
            }
            final float lineStartY = contentBounds.top + textHalfHeight + gridHeight * dataSource.getFraction(0);
            final float lineEndY = contentBounds.top + textHalfHeight + gridHeight * dataSource.getFraction(labelCount);

            // Vertical edges of the grid.
            canvas.drawLine(lineStartX, lineEndY, lineStartX, lineStartY, axisPaint);
            canvas.drawLine(lineStopX, lineEndY, lineStopX, lineStartY, axisPaint);

        }
    }

    /**
     * With labels 30, 42 and 18 px wide and 16 px of padding, the result is 58. The padding is
     * cached even when there is no data source.
     */
    private float getYAxisTextWidth() {
        if (cachedYAxisWidth != null) return cachedYAxisWidth;
        cachedYAxisWidth = 0f;
        if (dataSource != null) {
            final int labelCount = dataSource.getLabelCount();

            for (int i = 0; i <= labelCount; i++) {
                final String label = dataSource.getLabel(i);
                cachedYAxisWidth = Math.max(labelPaint.measureText(label), cachedYAxisWidth);
            }
        }
        cachedYAxisWidth += yAxisPadding;
        return cachedYAxisWidth;
    }

    /**
     * Returns 0 here, so the grid reaches the bottom of contentBounds unless a subclass overrides
     * this.
     */
    protected float getXAxisTextHeight() {
        return 0;
    }

    /**
     * Builds a new Rect on each call, with coordinates truncated to int.
     */
    protected Rect getDrawArea() {
        return new Rect((int) (contentBounds.left + getYAxisTextWidth()), (int) (contentBounds.top + labelPaint.getTextSize() / 2),
                contentBounds.right, (int) (contentBounds.bottom - getXAxisTextHeight()));
    }
}
