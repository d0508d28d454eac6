/*
 * Draws a single colon, centered horizontally, to sit between the number columns of the picker;
 * text color and size come from the same styled attributes that ScrollNumberView reads. onMeasure
 * sizes the view to the colon's width and the tallest digit's height. onLayout records the
 * horizontal center and the spare vertical space. onDraw uses both to put the colon's baseline
 * where ScrollNumberView draws its middle row, when both views have the same height and text size.
 */
package com.dravitro.widget.scrolltimepicker;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

public class ScrollDelimiterView extends View {

  /**
   * 绘制文本画笔
   */
  private final TextPaint paint;
  /**
   * 控件高度减去文本高度后剩余的空间
   */
  private float availableHeight;
  /**
   * Height of the tallest digit seen by onMeasure; each measure keeps the larger value, so it
   * never shrinks.
   */
  private float textHeight = 0.0F;
  private final Rect textBounds = new Rect();
  private int centerX;
  /** 文本颜色 */
  private int textColor = Color.BLACK;

  public ScrollDelimiterView(Context context) {
    this(context, null);
  }

  public ScrollDelimiterView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ScrollDelimiterView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // 1.读取xml配置
    float textSize = 15.0F;
    if (attrs != null) {
      TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.Styleable.ScrollNumberView,
          defStyleAttr,
          0);
      if (a != null) {
        try {
          textColor = a.getColor(StyleableIds.Styleable.ScrollNumberView_textColor, Color.BLACK);
          textSize = a.getDimension(StyleableIds.Styleable.ScrollNumberView_textSize, textSize);
        } finally {
          a.recycle();
        }
      }
    }

    //2.创建用于绘制文本的画笔
    Resources resources = getResources();
    // Center alignment makes drawText treat centerX as the middle of the glyph rather than its
    // left edge.
    TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    paint.density = resources.getDisplayMetrics().density;
    paint.setTextAlign(Paint.Align.CENTER);
    paint.setTextSize(textSize);
    paint.setColor(textColor);
    this.paint = paint;

    //3.设置不能获得焦点
    setFocusable(false);
  }

  public void setTypeface(Typeface tf) {
    paint.setTypeface(tf);
  }

  public void setTextColor(int color) {
    textColor = color;
    paint.setColor(color);
    invalidate();
  }

  /**
   * The argument goes to Paint as a pixel size; nothing is invalidated or re-measured here, so the
   * change appears at the next measure and draw.
   */
  public void setTextSize(int twSp) {
    paint.setTextSize(twSp);
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // 测量宽度
    float maxTextWidth = paint.measureText(":");
    // 宽度
    float width = 0.0F;
    if (maxTextWidth > 0) {
      width = maxTextWidth;
    }
    width += (getPaddingLeft() + getPaddingRight());
    // EXACTLY takes the parent's size; otherwise the content width, raised to the suggested
    // minimum, is capped by an AT_MOST limit. Example: colon 8 px plus padding 4 + 4 under AT_MOST
    // 10 gives 10.
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    if (widthMode == MeasureSpec.EXACTLY) {
      width = widthSize;
    } else {
      width = Math.max(width, getSuggestedMinimumWidth());
      if (widthMode == MeasureSpec.AT_MOST && widthSize < width) {
        width = widthSize;
      }
    }

    //测量高度
    for (int i = 0; i <= 9; ++i) {
      // Digits rather than the colon set the height, so this view matches the rows of the number
      // columns.
      String temp = String.format(Locale.getDefault(), "%d", i);
      paint.getTextBounds(temp, 0, 1, textBounds);

      float textHeightNow = Math.abs(textBounds.top - textBounds.bottom);
      if (textHeightNow > textHeight) {
        textHeight = textHeightNow;
      }
    }
    float height = textHeight + getPaddingTop() + getPaddingBottom();
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    if (heightMode == MeasureSpec.EXACTLY) {
      height = heightSize;
    } else {
      height = Math.max(height, getSuggestedMinimumHeight());
      if (heightMode == MeasureSpec.AT_MOST && heightSize < height) {
        height = heightSize;
      }
    }
    setMeasuredDimension((int) width, (int) height);
  }

  @Override protected void onDraw(Canvas canvas) {
    // The baseline sits at textHeight plus half the spare space, so a digit-high row is centered;
    // e.g. height 60 and textHeight 20 give availableHeight 40 and baseline 40.
    float startY = textHeight + availableHeight / 2f;
    // 控件中间绘制冒号
    canvas.drawText(":", centerX, startY, paint);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    if (changed) {
      centerX = (getRight() - getLeft()) / 2;
      // Relies on textHeight from onMeasure, which runs before layout.
      availableHeight = getBottom() - getTop() - textHeight;
      float elementHeight = textHeight + availableHeight;
    }
  }
}
