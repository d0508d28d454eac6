/*
 * Draws one column of a cyclic list of strings, showing the previous, current and next entries
 * stacked and shifted by a pixel scroll offset. CircularValues keeps the string array, the current
 * index and a three-slot window of indices. scroll adds pixels to the offset and, each time the
 * offset passes about half an item, steps the window backward or forward and notifies an
 * OnWrapListener. Item height and spacing come from onLayout, so scrolling and drawing assume
 * layout has run.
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

/**
 * 循环滚动的数字控件
 */
public class ScrollNumberView extends View {

  private final CircularValues values;
  /**
   * 绘制文本的画笔
   */
  private final TextPaint paint;
  /**
   * 文本项的高度
   */
  private float textHeight = 0.0F;
  /**
   * 控件高度减去文本高度后的间距
   */
  private float itemSpacing;
  /**
   * 文本高度+间距
   */
  private float elementHeight;
  /**
   * 文本边界
   */
  private final Rect textBounds = new Rect();
  /**
   * 滚动偏移量
   */
  private float scrollOffset = 0.0F;
  /**
   * 中间x坐标
   */
  private int centerX;
  /**
   * 文本颜色
   */
  private int textColor = Color.BLACK;

  public ScrollNumberView(Context context) {
    this(context, null);
  }

  public ScrollNumberView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ScrollNumberView(Context context, AttributeSet attrs, int defStyleAttr) {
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
    TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    p.density = resources.getDisplayMetrics().density;
    p.setTextAlign(Paint.Align.CENTER);
    p.setTextSize(textSize);
    p.setColor(textColor);
    paint = p;

    //3.创建循环值
    values = new CircularValues();

    //4.设置支持焦点
    setFocusable(true);
  }

  public void setTypeface(Typeface tf) {
    paint.setTypeface(tf);
  }

  public void setTextColor(int color) {
    textColor = color;
    paint.setColor(color);
    invalidate();
  }

  public void setTextSize(int size) {
    paint.setTextSize(size);
  }

  public float getElementHeight() {
    return elementHeight;
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // 1.测量控件的宽度
    // 1.1两位数字文本的最大宽度
    float maxTextWidth = 0;
    // Width is that of the widest string from "00" to "09" in the default locale; height is the
    // largest bound of each string's first character, kept across measures.
    for (int i = 0; i <= 9; ++i) {
      String temp = String.format(Locale.getDefault(), "%02d", i);
      //1.2 测量文本宽度
      float textWidth = paint.measureText(temp);
      if (textWidth > maxTextWidth) {
        maxTextWidth = textWidth;
      }
      // 1.3测量文本高度
      paint.getTextBounds(temp, 0, 1, textBounds);
      float textHeightNow = Math.abs(textBounds.top - textBounds.bottom);
      if (textHeightNow > textHeight) {
        textHeight = textHeightNow;
      }
    }
    //1.4测量出view的宽高
    float width = maxTextWidth;
    width += getPaddingLeft() + getPaddingRight();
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
    // The first baseline lies in the row above the view, and the next one, an element lower,
    // centers the current value. Example: height 60 and textHeight 20 give spacing 40, so the
    // baselines are -20, 40 and 100 at zero offset.
    float startY = scrollOffset - itemSpacing / 2f;
    for (int valueIndex : values.window) {
      // 绘制文本
      canvas.drawText(values.getDisplayedValue(valueIndex), centerX, startY, paint);
      // 获取下一个文本绘制起始位置
      startY += textHeight + itemSpacing;
    }
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    if (changed) {
      // Rebuilds the window from currentIndex; spacing is the view height minus the text height,
      // so one element equals the full view height.
      values.refreshWindow();
      centerX = (getRight() - getLeft()) / 2;
      itemSpacing = getBottom() - getTop() - textHeight;
      elementHeight = textHeight + itemSpacing;
    }
  }

  public void setListener(OnWrapListener listener) {
    values.setWrapListener(listener);
  }

  public void setDisplayedValues(String[] sequence) {
    values.setValues(sequence);
    invalidate();
  }

  public int getCurrentIndex() {
    return values.currentIndex;
  }

  /**
   * Resetting the offset centers the new value; no wrap notification is sent.
   */
  public void setCurrentIndex(int index) {
    values.setCurrentIndex(index);
    scrollOffset = 0.0F;
    invalidate();
  }

  public void scroll(float f) {
    scrollOffset += f;
    // The extra 1 px beyond half an item keeps the offset from flipping back at the boundary.
    // Example with elementHeight 60: offset 32 exceeds 31, becomes -28 and the window retreats one
    // value, so positive offsets reveal earlier entries.
    while (scrollOffset > elementHeight / 2f + 1f) {
      scrollOffset -= elementHeight;
      values.retreat();
    }
    while (scrollOffset < -elementHeight / 2f - 1f) {
      scrollOffset += elementHeight;
      values.advance();
    }
    invalidate();
  }

  public interface OnWrapListener {

    /**
     * 滚动使当前项改变时回调
     */
    void onWrap();
  }

  private static class CircularValues {

    /**
     * Indices of the previous, current and next entries, drawn top to bottom.
     */
    private final int[] window = new int[3];
    private OnWrapListener wrapListener;
    private String[] values = new String[0];
    private int currentIndex;

    public void refreshWindow() {
      int currentIndex = this.currentIndex;
      for (int i = 0; i < window.length; i++) {
        int value = wrapIndex(i - 1 + currentIndex);
        window[i] = value;
      }
    }

    public void setWrapListener(OnWrapListener listener) {
      wrapListener = listener;
    }

    public void setValues(String[] vs) {
      values = vs;
      // A shorter array pulls currentIndex to its last entry, or to 0 when the array is empty.
      if (vs.length <= currentIndex) {
        currentIndex = Math.max(vs.length - 1, 0);
      }
      refreshWindow();
    }

    public void setCurrentIndex(int index) {
      if (currentIndex != index) {
        // The index is wrapped, so -1 selects the last entry.
        currentIndex = wrapIndex(index);
        refreshWindow();
      }
    }

    public String getDisplayedValue(int index) {
      String value;
      if (values.length > 0) {
        int displayIndex = wrapIndex(index);
        value = values[displayIndex];
      } else {
        // An empty array draws empty strings.
        value = "";
      }
      return value;
    }

    /**
     * Example with 24 entries: 24 maps to 0, 25 to 1 and -1 to 23.
     */
    private int wrapIndex(int index) {
      int realIndex = index;
      int length = values.length;
      if (length == 0) {
        realIndex = 0;
      } else if (index >= length) {
        realIndex = (index - length) % length;
      } else if (index < 0) {
        realIndex = length - (0 - index) % length;
      }
      return realIndex;
    }

    private void advance() {
      // Adds the entry after the last slot, wrapping past the end to 0, then shifts the window up
      // so the old next entry becomes current.
      int lastItem = window[2] + 1;
      if (lastItem >= values.length) {
        lastItem = 0;
      }
      System.arraycopy(window, 1, window, 0, 2);
      window[2] = lastItem;
      currentIndex = window[1];
      notifyWrap();
    }

    private void retreat() {
      // Mirror of advance: the entry before the first slot, wrapping to the last index, is
      // inserted on top and the old previous entry becomes current.
      int firstItem = window[0] - 1;
      if (firstItem < 0) {
        firstItem = values.length - 1;
      }
      System.arraycopy(window, 0, window, 1, 2);
      window[0] = firstItem;
      currentIndex = window[1];
      notifyWrap();
    }

    private void notifyWrap() {
      if (wrapListener != null) {
        wrapListener.onWrap();
      }
    }
  }
}
