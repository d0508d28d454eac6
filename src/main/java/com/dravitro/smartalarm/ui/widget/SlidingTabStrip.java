/*
 * Lays out tab title views in a row and paints over them a colored indicator under the selected
 * tab, a border along the bottom edge and vertical dividers between neighbors. Callers report
 * scroll progress through onPageScrolled, and onDraw moves the indicator's edges and blends its
 * color between the current and next tab by that offset. Colors come from a custom TabColorizer
 * when one is set, otherwise from the built-in colorizer, which cycles through its arrays; setting
 * indicator or divider colors drops the custom colorizer.
 */
package com.dravitro.smartalarm.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Tab strip that draws the selection indicator, bottom border and dividers between tabs.
 */
class SlidingTabStrip extends LinearLayout {

    private final int bottomBorderThickness;

    private final Paint selectedIndicatorPaint;

    private final int selectedIndicatorThickness;

    private final Paint bottomBorderPaint;

    private final Paint dividerPaint;

    private final float dividerHeight;

    private int selectedPosition;

    private float positionOffset;

    private final DefaultTabColorizer defaultColorizer;

    private SlidingTabLayout.TabColorizer customColorizer;

    private final int bottomBorderColor;

    SlidingTabStrip(Context context) {
        this(context, null);
    }

    SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A LinearLayout skips onDraw by default when it has no background, so drawing must be
        // switched on for the indicator and dividers to appear.
        setWillNotDraw(false);

        float density = getResources().getDisplayMetrics().density;

        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
        int themeForegroundColor = outValue.data;

        // Alpha 0x26 is 38 of 255, about 15 percent of the theme foreground color; the dividers
        // below use 0x20, about 12.5 percent.
        bottomBorderColor = withAlpha(themeForegroundColor, ( byte)0x26);
        defaultColorizer = new DefaultTabColorizer();
        defaultColorizer.setIndicatorColors(0xFF00AEF6);
        defaultColorizer.setDividerColors(withAlpha(themeForegroundColor, ( byte)0x20));

        // Density converts dp to pixels and the cast truncates: 2dp at density 3 gives 6px, at
        // density 1.5 gives 3px.
        bottomBorderThickness = (int)(2 * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(bottomBorderColor);

        selectedIndicatorThickness = (int)(3 * density);
        selectedIndicatorPaint = new Paint();

        // A fraction of the strip height, clamped to 0..1 in onDraw; 0.5 draws dividers half as
        // tall as the strip.
        dividerHeight = 0.5f;
        dividerPaint = new Paint();
        dividerPaint.setStrokeWidth((int)(1 * density));
    }

    /**
     * Passing null falls back to the default colorizer on the next draw.
     */
    void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
        customColorizer = customTabColorizer;
        invalidate();
    }

    void setSelectedIndicatorColors(int... colors) {
        // Make sure that the custom colorizer is removed
        customColorizer = null;
        defaultColorizer.setIndicatorColors(colors);
        invalidate();
    }

    void setDividerColors(int... colors) {
        // Make sure that the custom colorizer is removed
        customColorizer = null;
        defaultColorizer.setDividerColors(colors);
        invalidate();
    }
    // page scrolled - notify
    void onPageScrolled(int position, float positionOffset) {
        // Update the fields so that draw can use them
        selectedPosition = position;
        // The offset is the fraction of the way from this position toward the next tab, used as
        // the blend ratio in onDraw.
        this.positionOffset = positionOffset;

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        // With a height of 48px the dividers are 24px tall and start 12px from the top.
        final int dividerHeightPx = (int)(Math.min(Math.max(0f, dividerHeight), 1f) * height);

        final SlidingTabLayout.TabColorizer tabColorizer = customColorizer != null ? customColorizer : defaultColorizer;

        // Draw the selection indicator
        if (childCount > 0) {

            // Current tab
            View selectedTitle = getChildAt(selectedPosition);
            // selectedPosition must be a valid child index here, since the child's edges are read
            // directly.
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);

            // Blending and sliding happen only while partway toward a next tab; on the last tab
            // the indicator stays put.
            if (positionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                //calc color components between two colors with ratio
                if (color != nextColor) {
                    // The next tab's color gets weight positionOffset, so at 0.25 the result is a
                    // quarter of the way toward it.
                    color = blendColors(nextColor, color, positionOffset);
                }
                // Draw the selection partway between the tabs
                View nextTitle = getChildAt(selectedPosition + 1);
                // With left 0, the next tab's left 100 and offset 0.25, the indicator starts at
                // 25.
                left = (int)((positionOffset * nextTitle.getLeft()) +
                        ((1.0f - positionOffset) * left));
                right = (int)((positionOffset * nextTitle.getRight()) +
                        ((1.0f - positionOffset) * right));
            }
            // Change the indicator color
            selectedIndicatorPaint.setColor(color);
            //draw indicator
            canvas.drawRect(left, height - selectedIndicatorThickness, right,
                    height, selectedIndicatorPaint);
        }
        // Thin underline along the entire bottom edge
        canvas.drawRect(0, height - bottomBorderThickness, getWidth(),
                height, bottomBorderPaint);

        // Vertical separators between the titles
        int separatorTop = (height - dividerHeightPx) / 2;
        // Only childCount - 1 dividers are drawn, each at a child's right edge, so none follows
        // the last tab.
        for (int i = 0; i < childCount - 1; i++) {
            View child = getChildAt(i);
            dividerPaint.setColor(tabColorizer.getDividerColor(i));
            canvas.drawLine(child.getRight(), separatorTop,
                    child.getRight(), separatorTop + dividerHeightPx, dividerPaint);
        }
    }

    /**
     * Keeps the color's red, green and blue and replaces only its alpha.
     */
    private static int withAlpha(int color, byte alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * ratio is the weight of color1; the result is fully opaque and each channel is truncated, so
     * red 200 and 100 at 0.5 give 150.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int)r, (int)g, (int)b);
    }

    /**
     * Positions wrap around the arrays by modulo, so with two colors position 3 uses index 1; an
     * empty array makes the modulo throw ArithmeticException.
     */
    private static class DefaultTabColorizer implements SlidingTabLayout.TabColorizer {

        private int[] indicatorColors;

        private int[] dividerColors;

        @Override
        public final int getIndicatorColor(int position) {
            return indicatorColors[position % indicatorColors.length];
        }

        @Override
        public final int getDividerColor(int position) {
            return dividerColors[position % dividerColors.length];
        }

        void setIndicatorColors(int... colors) {
            // The given array is stored as passed, without copying.
            indicatorColors = colors;
        }

        void setDividerColors(int... colors) {
            dividerColors = colors;
        }
    }
}
