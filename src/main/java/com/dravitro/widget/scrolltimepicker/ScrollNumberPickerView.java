/*
 * Builds a cyclic number wheel from three ScrollNumberView children, found by resource ids, that
 * share one range: the middle one shows the current value and the side ones show the values one
 * step before and after it. Touches are claimed at ACTION_DOWN and passed to TouchScroller, which
 * turns drags, flings, taps and snap animations into pixel deltas. onScrolled forwards each delta
 * to all three children, scaled by height ratios so they change item together. When scrolling goes
 * idle, or the middle column steps while idle, a handler reports the current value 500 ms later,
 * giving the previously reported value as the old one.
 */
package com.dravitro.widget.scrolltimepicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.Scroller;

import java.text.DecimalFormatSymbols;
import java.util.Formatter;
import java.util.Locale;

/**
 * 数字滚动选择控件
 */
public class ScrollNumberPickerView extends LinearLayout {

  /**
   * 双位值格式化
   */
  private static final TwoDigitFormatter formatter = new TwoDigitFormatter();
  /**
   * Holds all gesture state; it drives the children only through the OnScrollListener passed in
   * the constructor.
   */
  private final TouchScroller touchScroller;
  /**
   * 最小值
   */
  private int minValue;
  /**
   * 最大值
   */
  private int maxValue;
  /**
   * 所有可选值
   */
  private int[] values;
  /**
   * Value last passed to the listener as the new value; it starts at 0, so the first report gives
   * 0 as the old value.
   */
  private int lastValue;
  /**
   * 当前选择值改变监听
   */
  private OnValueChangedListener valueChangedListener;
  /**
   * 值格式化
   */
  private ValueFormatter valueFormatter = new DefaultValueFormatter();
  /**
   * Middle child's measured height divided by a side child's height, set in onMeasure. Dividing a
   * delta by it makes a shorter child move proportionally less: middle 120 and side 60 give 2, so
   * a 30 px drag moves the side child 15 px.
   */
  private float leftRatio;
  private float rightRatio;

  /**
   * Every message calls notifyValueChanged; only what = 0 is sent and removed, so a pending report
   * can be cancelled by onScrollStarted.
   */
  @SuppressLint("HandlerLeak") private Handler handler = new Handler() {
    @Override public void handleMessage(Message msg) {
      notifyValueChanged();
    }
  };

  private ScrollNumberView leftView;
  private ScrollNumberView centerView;
  private ScrollNumberView rightView;

  /**
   * Resource ids of the three children, read from XML and resolved in onFinishInflate.
   */
  private int incrementId;
  private int currentId;
  private int decrementId;

  public ScrollNumberPickerView(Context context) {
    this(context, null);
  }

  public ScrollNumberPickerView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ScrollNumberPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // 1.解析xml
    if (attrs != null) {
      TypedArray a =
          context.obtainStyledAttributes(attrs, StyleableIds.Styleable.ScrollNumberPickerView,
              defStyleAttr, 0);
      if (a != null) {
        try {
          incrementId =
              a.getResourceId(StyleableIds.Styleable.ScrollNumberPickerView_incrementId, 0);
          currentId = a.getResourceId(StyleableIds.Styleable.ScrollNumberPickerView_currentId, 0);
          decrementId =
              a.getResourceId(StyleableIds.Styleable.ScrollNumberPickerView_decrementId, 0);
          // When unset, min and max keep their default of 0, which gives a one-value range.
          minValue = a.getInt(StyleableIds.Styleable.ScrollNumberPickerView_minValue, minValue);
          maxValue = a.getInt(StyleableIds.Styleable.ScrollNumberPickerView_maxValue, maxValue);
        } finally {
          a.recycle();
        }
      }
    }

    // 2.创建触摸滑动器
    touchScroller = new TouchScroller(context, new OnScrollListener() {
      // Every child moves by the same fraction of its own item height, so all three cross item
      // boundaries on the same frame.
      @Override public void onScrolled(float treeFoldLeaves) {
        leftView.scroll(treeFoldLeaves / leftRatio);
        centerView.scroll(treeFoldLeaves);
        rightView.scroll(treeFoldLeaves / rightRatio);
        invalidate();
      }

      @Override public void onScrollUpdate() {
        invalidate();
      }

      @Override public void onScrollStateChanged(int newState) {
        if (newState == TouchScroller.TOUCH_STATE_IDLE) {
          // A report is queued 500 ms after the state returns to idle; a later onScrollStarted
          // removes it.
          handler.sendEmptyMessageDelayed(0, 500L);
        }
      }

      @Override public void onScrollStarted() {
        handler.removeMessages(0);
      }
    });
  }

  @Override protected void onFinishInflate() {
    super.onFinishInflate();

    // 3.查找子view
    leftView = (ScrollNumberView) findViewById(incrementId);
    centerView = (ScrollNumberView) findViewById(currentId);
    rightView = (ScrollNumberView) findViewById(decrementId);
    // Snap animations run after the state is already idle, so the steps they cause reach this
    // listener and queue a report. Steps during a drag or fling wait for the idle transition
    // instead.
    centerView.setListener(new ScrollNumberView.OnWrapListener() {
      @Override public void onWrap() {
        if (touchScroller.touchState == TouchScroller.TOUCH_STATE_IDLE) {
          handler.sendEmptyMessageDelayed(0, 500L);
        }
      }
    });

    // 4.刷新控件渲染数据
    updateValues();
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // super measures the children first; the ratios below read their measured heights.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    float centerViewHeight = centerView.getMeasuredHeight();
    float leftViewHeight = leftView.getMeasuredHeight();
    float rightViewHeight = rightView.getMeasuredHeight();
    leftRatio = centerViewHeight / leftViewHeight;
    rightRatio = centerViewHeight / rightViewHeight;
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    // Children are laid out first, so centerView.getElementHeight already reflects the new size
    // when it is copied to the scroller.
    super.onLayout(changed, left, top, right, bottom);
    if (changed) {
      touchScroller.setItemHeight(centerView.getElementHeight());
    }
  }

  @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
    if (!isEnabled()) {
      return false;
    }
    // Returning true for ACTION_DOWN while enabled takes the whole gesture from the children, so
    // later events go to onTouchEvent; the down itself only stops running animations.
    return touchScroller.onDown(ev);
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    touchScroller.onTouch(event);
    return true;
  }

  @Override public void computeScroll() {
    // Called by the framework while drawing; the invalidates issued through the listener keep
    // these calls coming until both scrollers finish.
    touchScroller.updateScroll();
  }

  public void setOnValueChangedListener(OnValueChangedListener onValueChangedListener) {
    valueChangedListener = onValueChangedListener;
  }

  public void setMinValue(int minValue) {
    this.minValue = minValue;
    updateValues();
  }

  public void setMaxValue(int maxValue) {
    this.maxValue = maxValue;
    updateValues();
  }

  public void setValueFormatter(ValueFormatter formatter) {
    valueFormatter = (formatter == null ? new DefaultValueFormatter() : formatter);
    updateValues();
  }

  /**
   * Finds the value's index and gives that same index to all three children, because their string
   * arrays are rotated copies. A value outside the range changes nothing, and no listener report
   * is made.
   */
  public void setCurrentValue(int value) {
    for (int i = 0; i < values.length; i++) {
      if (values[i] == value) {
        if (i != centerView.getCurrentIndex()) {
          leftView.setCurrentIndex(i);
          centerView.setCurrentIndex(i);
          rightView.setCurrentIndex(i);
        }
        break;
      }
    }
  }

  public int getCurrentValue() {
    // The index is clamped into the array in case the middle child's index lies beyond the current
    // range.
    int currentIndex = Math.max(0, Math.min(centerView.getCurrentIndex(), values.length - 1));
    return values[currentIndex];
  }

  private void updateValues() {
    // Example: min 0 and max 23 give 24 entries, 0 through 23.
    int length = maxValue - minValue + 1;
    String[] displayedValues = new String[length];
    values = new int[length];

    // 值格式化
    // 1.array转化为values
    // 2.array转化为text
    for (int i = minValue, j = 0; j < length; ++i, ++j) {
      // The ValueFormatter maps the number first, and the result is then zero-padded to at least
      // two digits: 7 becomes "07" and 123 stays "123".
      displayedValues[j] = formatter.format(valueFormatter.format(i));
      values[j] = i;
    }

    // 重置三个控件的值
    if (displayedValues.length > 0) {
      centerView.setDisplayedValues(displayedValues);

      // The left array is the list rotated right by one, so at any index the left child shows the
      // previous value; with 00..23 at index 0 it shows 23.
      String[] leftValues = new String[displayedValues.length];
      System.arraycopy(displayedValues, 0, leftValues, 1, displayedValues.length - 1);
      System.arraycopy(displayedValues, displayedValues.length - 1, leftValues, 0, 1);
      leftView.setDisplayedValues(leftValues);

      // The right array is rotated left by one: index 0 shows 01, and index 23 wraps to 00.
      String[] rightValues = new String[displayedValues.length];
      System.arraycopy(displayedValues, 1, rightValues, 0, displayedValues.length - 1);
      System.arraycopy(displayedValues, 0, rightValues, displayedValues.length - 1, 1);
      rightView.setDisplayedValues(rightValues);
    }
  }

  /**
   * 通知监听回调改变值
   */
  private void notifyValueChanged() {
    // With no listener set, nothing is reported and lastValue stays unchanged.
    if (valueChangedListener != null) {
      int current = getCurrentValue();
      valueChangedListener.onValueChanged(lastValue, current);
      lastValue = current;
    }
  }

  /**
   * 值改变回调
   */
  public interface OnValueChangedListener {

    /**
     * 值改变回调
     *
     * @param oldValue 老的值
     * @param newValue 新的值
     */
    void onValueChanged(int oldValue, int newValue);
  }

  public interface OnScrollListener {

    /**
     * 滚动距离回调
     *
     * @param treeFoldLeaves 距离
     */
    void onScrolled(float treeFoldLeaves);

    /**
     * 滚动更新回调
     */
    void onScrollUpdate();

    /**
     * 滚动状态改变回调
     *
     * @param newState 新的状态
     */
    void onScrollStateChanged(int newState);

    /**
     * 滚动开始回调
     */
    void onScrollStarted();
  }

  /**
   * 值格式化
   */
  public interface ValueFormatter {

    int format(int value);
  }

  /**
   * 默认的值格式化
   */
  public static class DefaultValueFormatter implements ValueFormatter {

    @Override public int format(int value) {
      return value;
    }
  }

  /**
   * The instance is static, so one StringBuilder is reused by every picker. The Formatter is
   * rebuilt whenever the default locale's zero digit differs from the cached one, so the digits
   * follow the current locale.
   */
  private static class TwoDigitFormatter {

    final StringBuilder builder = new StringBuilder();
    final Object[] args = new Object[1];
    char zeroDigit;
    java.util.Formatter fmt;

    TwoDigitFormatter() {
      final Locale locale = Locale.getDefault();
      updateLocale(locale);
    }

    private void updateLocale(Locale locale) {
      fmt = createFormatter(locale);
      zeroDigit = zeroDigitOf(locale);
    }

    public String format(int value) {
      Locale currentLocale = Locale.getDefault();
      if (zeroDigit != zeroDigitOf(currentLocale)) {
        updateLocale(currentLocale);
      }
      args[0] = value;
      // The builder must be cleared because the Formatter appends to it and toString returns its
      // whole content.
      builder.delete(0, builder.length());
      fmt.format("%02d", args);
      return fmt.toString();
    }

    private static char zeroDigitOf(Locale locale) {
      return new DecimalFormatSymbols(locale).getZeroDigit();
    }

    private Formatter createFormatter(Locale locale) {
      return new Formatter(builder, locale);
    }
  }

  /**
   * Keeps a cyclic offset within one item height and turns gestures into deltas. Drags pass finger
   * movement through directly. Fling, tap and snap instead run a Scroller, and updateScroll
   * replays its position changes as deltas, using lastScrollY as the previous position.
   */
  private static class TouchScroller {

    public static final int TOUCH_STATE_IDLE = 0;
    public static final int TOUCH_STATE_SCROLLING = 1;
    public static final int TOUCH_STATE_FLINGING = 2;
    private final OnScrollListener listener;
    private final Scroller flingScroller;
    private final Scroller snapScroller;
    /**
     * 有效触摸滑行距离
     */
    private int touchSlop;
    /**
     * 最小滑行速度
     */
    private int minFlingVelocity;
    /**
     * 最大滑行速度
     */
    private int maxFlingVelocity;
    /**
     * One of IDLE, SCROLLING or FLINGING; every change goes through setTouchState, so the listener
     * sees each change once.
     */
    private int touchState = TOUCH_STATE_IDLE;
    private float downY;
    private float lastY;
    /**
     * Sum of all deltas, folded by scrollBy into the range -itemHeight to itemHeight; snapping
     * aims it at settledOffset.
     */
    private float offset = 0.f;
    /**
     * It is only assigned here, so alignment always targets offset 0 or a whole item away from it.
     */
    private int settledOffset = 0;
    private VelocityTracker velocityTracker;
    /**
     * 中间值控件的单项高度
     */
    private float itemHeight;
    private long downTime;
    private int lastScrollY;

    private TouchScroller(Context context, OnScrollListener listener) {
      this.listener = listener;
      ViewConfiguration configuration = ViewConfiguration.get(context);
      touchSlop = configuration.getScaledTouchSlop();
      minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
      // Flings are capped at a quarter of the system maximum velocity.
      maxFlingVelocity = configuration.getScaledMaximumFlingVelocity() / 4;

      // 触摸快速滚动的
      flingScroller = new Scroller(context, null, true);
      // 平滑对齐item的
      snapScroller = new Scroller(context, new DecelerateInterpolator(2.5f));
    }

    /**
     * 控件Down事件触发
     *
     * @param event 事件
     *
     * @return true表示拦截按下事件，其它事件返回false
     */
    public boolean onDown(MotionEvent event) {
      boolean flag = true;
      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          lastY = downY = event.getY();
          downTime = event.getEventTime();
          // A new touch stops any running animation; only an interrupted fling sets the state to
          // idle, which queues a value report.
          if (!flingScroller.isFinished()) {
            flingScroller.forceFinished(true);
            snapScroller.forceFinished(true);
            setTouchState(TOUCH_STATE_IDLE);
          } else if (!snapScroller.isFinished()) {
            flingScroller.forceFinished(true);
            snapScroller.forceFinished(true);
          }
          break;
        default:
          flag = false;
          break;
      }
      return flag;
    }

    public boolean onTouch(MotionEvent event) {
      if (velocityTracker == null) {
        velocityTracker = VelocityTracker.obtain();
      }
      velocityTracker.addMovement(event);

      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_MOVE:
          // The first move past touchSlop only switches to SCROLLING; movement is applied from the
          // next move on, measured from lastY.
          float currentY = event.getY();
          // 正在滚动
          if (touchState == TOUCH_STATE_SCROLLING) {
            // 按手指移动的距离滚动
            scrollBy(currentY - lastY);
          } else if (Math.abs(currentY - downY) > touchSlop) {
            // 设置为正在滚动状态
            setTouchState(TOUCH_STATE_SCROLLING);
          }
          lastY = currentY;
          break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_OUTSIDE:
          snapToNearest();
          setTouchState(TOUCH_STATE_IDLE);
          break;
        case MotionEvent.ACTION_UP:
          // Velocity is clamped to the reduced maxFlingVelocity; a positive value means the finger
          // moved down.
          velocityTracker.computeCurrentVelocity(1000 /* pixels per second */, maxFlingVelocity);
          int downVelocity = (int) velocityTracker.getYVelocity();
          if (Math.abs(downVelocity) > minFlingVelocity) {
            // 速度足够时进行惯性滚动
            fling(downVelocity);
            setTouchState(TOUCH_STATE_FLINGING);
          } else {
            float distance = event.getY() - downY;
            long eventTime = event.getEventTime() - downTime;
            // 判断为点击
            if (Math.abs(distance) <= (float) touchSlop && eventTime < ViewConfiguration.getTapTimeout()) {
              listener.onScrollStarted();
              // 根据点击位置滚动一项
              float y = event.getY();
              // f compares the tap with the bottom of the first item. With itemHeight 100, y 150
              // gives 0.5 and scrolls one item up, y 40 gives -0.6 and scrolls one item down, and
              // y exactly 100 does nothing.
              float f = y / itemHeight - 1f;
              if (f > 0.f) {
                scrollToItem(true);
              } else if (f < 0.f) {
                scrollToItem(false);
              }
            } else {
              // 平滑滚动到最近的对齐位置
              snapToNearest();
            }
            setTouchState(TOUCH_STATE_IDLE);
          }
          velocityTracker.recycle();
          velocityTracker = null;
          break;
      }
      return true;
    }

    public void updateScroll() {
      // The fling takes priority; the snap scroller advances only once the fling has finished.
      Scroller scroller = flingScroller.isFinished() ? snapScroller : flingScroller;
      // 如果滚动未完成，更新当前滚动
      if (!scroller.isFinished()) {
        // 滚动计算
        scroller.computeScrollOffset();
        // 当前的位移
        int currentScrollerY = scroller.getCurrY();
        // 新一轮滚动从起始位置开始计算
        if (lastScrollY == 0) {
          // lastScrollY 0 marks a fresh animation, so the first delta is measured from the
          // scroller's start; this matters for an upward fling, which starts at Integer.MAX_VALUE.
          lastScrollY = scroller.getStartY();
        }
        // 按本次位移增量滚动
        scrollBy(currentScrollerY - lastScrollY);
        lastScrollY = currentScrollerY;
        // 滚动到了固定位置，判断当前触摸状态
        if (scroller.isFinished() && touchState != TOUCH_STATE_IDLE) {
          // 滚动结束后进行对齐
          if (!snapToNearest()) {
            // Reached only when the scroll ended already aligned; otherwise snapToNearest starts a
            // snap and sets the state to idle itself.
            setTouchState(TOUCH_STATE_IDLE);
          }
        } else {
          // 滚动中
          listener.onScrollUpdate();
        }
      }
    }

    public void setItemHeight(float itemHeight) {
      this.itemHeight = itemHeight;
      // When the item height changes, the offset is reset to the aligned position, because the old
      // offset was measured against the old height.
      offset = settledOffset;
    }

    /**
     * 滚动沿着y轴值改变事件
     *
     * @param y y改变值
     */
    private void scrollBy(float y) {
      // 改变偏移量
      offset += y;
      // 限制区间
      if (itemHeight > 0.f) {
        // Folding keeps the offset within one item on either side: with itemHeight 100, an offset
        // of 250 becomes 50. The listener still receives the unfolded y.
        while (offset > itemHeight) {
          offset -= itemHeight;
        }
        while (offset < -itemHeight) {
          offset += itemHeight;
        }
      }
      listener.onScrolled(y);
    }

    /**
     * 滚动一项
     *
     * @param fling true向上滚动一项，false向下滚动一项
     */
    private void scrollToItem(boolean fling) {
      // 1.结束原状态的滚动器，并调整对齐
      if (!settleScroller(flingScroller)) {
        // Settling jumps any remaining motion to its aligned end, so the one-item scroll below
        // starts from the grid; the snap scroller is settled only when the fling scroller needed
        // no adjustment.
        settleScroller(snapScroller);
      }
      // 2.重新开始滚动控件
      lastScrollY = 0;
      if (fling) {
        // A negative dy moves content up and advances the columns to the next value.
        flingScroller.startScroll(0 /* startX */, 0, 0, (int) -itemHeight, 300 /* duration */);
      } else {
        flingScroller.startScroll(0, 0, 0, (int) itemHeight, 300);
      }
      // 3.滚动中
      listener.onScrollUpdate();
    }

    /**
     * 惯性滚动
     *
     * @param velocity 速度
     */
    private void fling(int velocity) {
      this.lastScrollY = 0;
      // 根据速度的方向，向上或者向下惯性滚动
      if (velocity > 0) {
        flingScroller.fling(0 /* startX */, 0 /* startY */, 0 /* velocityX */, velocity /* velocityY */,
            0 /* minX */, 0 /* minY */, 0 /* maxX */, Integer.MAX_VALUE /* maxY */);
      } else {
        // Upward flings start at Integer.MAX_VALUE with minY 0, which gives the Scroller room to
        // decrease; downward flings start at 0 with room up to Integer.MAX_VALUE.
        flingScroller.fling(0 /* startX */, Integer.MAX_VALUE /* startY */, 0 /* velocityX */,
            velocity /* velocityY */, 0 /* minX */, 0 /* minY */, 0 /* maxX */,
            Integer.MAX_VALUE /* maxY */);
      }
      listener.onScrollUpdate();
    }

    /**
     * 滚动对齐最近的目标
     *
     * @return true表示执行了滚动对齐，false表示没有滚动对齐
     */
    private boolean snapToNearest() {
      // 1.已对齐时不处理
      int dy = (int) (settledOffset - offset);
      // dy is the signed distance back to alignment, truncated to whole pixels; zero means no snap
      // is needed.
      if (dy == 0) {
        return false;
      }
      lastScrollY = 0;
      // 2.如果当前偏移超过半项，则对齐到相邻一项
      if (Math.abs(dy) > (itemHeight / 2.f)) {
        // When the offset is more than half an item away, the snap goes to the neighbour instead.
        // With itemHeight 100, offset 70 gives dy -70, changed to 30, so the offset reaches 100;
        // offset 30 gives dy -30 and returns to 0.
        dy += (dy > 0 ? -itemHeight : itemHeight);
      }
      // 3.分发滚动事件
      snapScroller.startScroll(0, 0, 0, dy, 800);
      listener.onScrollUpdate();
      // The state becomes idle as soon as the snap starts, so the 500 ms report is queued while
      // the 800 ms animation is still running.
      setTouchState(TOUCH_STATE_IDLE);
      return true;
    }

    /**
     * 结束滚动器并直接对齐到剩余滚动后的位置
     *
     * @param scroller 滚动器
     *
     * @return true表示进行了对齐滚动，false表示已经对齐
     */
    private boolean settleScroller(Scroller scroller) {
      scroller.forceFinished(true);
      // 滚动器剩余的滚动距离
      int remainingDistance = scroller.getFinalY() - scroller.getCurrY();
      // 剩余滚动完成后的偏移量
      float remainingOffset = (offset + remainingDistance) % itemHeight;
      // 需要调整的距离
      float adjust = settledOffset - remainingOffset;
      // Example with itemHeight 100: offset 20 and 150 px remaining give 170 % 100 = 70 and adjust
      // -70. That is beyond half an item, so adjust becomes 30, and a single jump of 180 lands on
      // an item boundary.
      if (adjust != 0.0f) {
        // 调整距离超过半项时对齐到相邻一项
        if (Math.abs(adjust) > (itemHeight / 2.f)) {
          if (adjust > 0) {
            adjust -= itemHeight;
          } else {
            adjust += itemHeight;
          }
        }
        int scrollDistance = (int) (remainingDistance + adjust);
        scrollBy(scrollDistance);
        return true;
      }
      return false;
    }

    private void setTouchState(int newState) {
      // Setting the current state again is ignored, so the listener fires only on a real change.
      if (touchState != newState) {
        touchState = newState;
        listener.onScrollStateChanged(touchState);
      }
    }
  }
}
