package com.dravitro.smartalarm.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dravitro.smartalarm.ResourceIds;

/**
 * A TextView with top aligned left drawable implementation.
 */
public class TopAlignLeftDrawableTextView extends TextView {
    /**
     * Vertical offset added to the position of the left drawable.
     */
    private float iconSpacing;

    /**
     * Constructs a new TopAlignLeftDrawableTextView.
     *
     * @param context The context for this View.
     */
    public TopAlignLeftDrawableTextView(final Context context) {
        this(context, null);
    }

    /**
     * Constructs a new TopAlignLeftDrawableTextView.
     *
     * @param context The context for this View.
     * @param attrs   A collection of attributes.
     */
    public TopAlignLeftDrawableTextView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructs a new TopAlignLeftDrawableTextView.
     *
     * @param context  The context for this View.
     * @param attrs    A collection of attributes.
     * @param defStyle The default style to apply to this view.
     */
    public TopAlignLeftDrawableTextView(final Context context,
            final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        if (attrs != null) {
            final TypedArray array = getContext().obtainStyledAttributes(attrs,
                    ResourceIds.Styleables.TopAlignLeftDrawableTextView, 0, 0);

            // Index 0 is the spacing dimension. It stays 0 when the attribute is absent or when
            // the view is built without attributes.
            iconSpacing = array.getDimension(0, 0);

            array.recycle();
        }
    }

    /**
     * Invoked when the size or position of this view has changed.
     *
     * @param changed Whether the view was resized.
     * @param left    Left of view.
     * @param top     Top of view.
     * @param right   Right of view.
     * @param bottom  Bottom of view.
     */
    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right,
            final int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The height is only final after the super layout, so the bounds are recomputed on every
        // layout pass.
        alignDrawableToTop();
    }

    /**
     * Align left drawable to top.
     * <p/>
     * This is the primary method that acts on the compound drawables and aligns them to the top
     * of the view.
     */
    private void alignDrawableToTop() {
        // Compound drawables come in the order left, top, right, bottom.
        final Drawable leftDrawable = getCompoundDrawables()[0];
        if (leftDrawable != null) {
            final int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            final int drawableHeight = leftDrawable.getIntrinsicHeight();
            // TextView draws the left drawable centred vertically, so shifting it up by half the
            // free space puts it at the top. Example: content 100, drawable 40, spacing 4 gives
            // yDistance -30, top -26 and bottom 14.
            final int yDistance = -((viewHeight - drawableHeight) / 2);
            final int spacing = (int) iconSpacing;
            final int yOffset = yDistance + spacing;
            leftDrawable.setBounds(0, yOffset, leftDrawable.getIntrinsicWidth(), yOffset +
                    leftDrawable.getIntrinsicHeight());
        }
    }
}
