/*
 * Collects static UI helpers: brace markup turned into styled spans, bulk visibility and enabled
 * changes, API-level checks, AppMsg-based messages and dialogs, a clock-picked warning toast, dp
 * and sp to pixel conversion, and an activity state check. The markup helpers funnel into
 * applyMarkup, which writes into the shared static formattedText field and returns that same
 * builder, so each call replaces the field's value. The message and dialog helpers inflate a
 * layout, fill it, and wire their buttons to dismiss the AppMsg before calling any listener
 * supplied.
 */
package com.dravitro.smartalarm.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.popup.message.AppMsg;
import com.dravitro.smartalarm.googleplay.free.R;
import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

/**
 * Provides convenience methods for showing error, layout, and shared
 * UI elements.
 */
public final class AppUi {

    /**
     * Two distinct bold span objects are needed because a span instance set a second time on the
     * same Spannable is moved rather than duplicated, so each brace pair needs its own object.
     */
    private static final StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
    private static final StyleSpan boldSpanSecond = new StyleSpan(Typeface.BOLD);


    /**
     * Holds the builder from the latest applyMarkup call; the Spannable that call returns is this
     * same object.
     */
    static SpannableStringBuilder formattedText;


    /**
     * Bolds the first two brace pairs of text; text must contain at most two {} pairs, as only two
     * span arrays are passed.
     */
    public static Spannable boldMarkup(String text) {
        return applyMarkup(text, new Object[]{boldSpan}, new Object[]{boldSpanSecond});
    }

    /**
     * Both pairs get a 1.6x relative size and Roboto Light from fonts/, with separate span objects
     * per pair for the same reason as the bold spans. The second FontSpan finds the typeface the
     * first one just cached.
     */
    public static Spannable sizedFontMarkup(Context context, String text) {
        FontSpan firstFont = new FontSpan(context, "Roboto-Light.ttf");
        RelativeSizeSpan firstSizeSpan = new RelativeSizeSpan(1.6f);

        FontSpan secondFont = new FontSpan(context, "Roboto-Light.ttf");
        RelativeSizeSpan secondSizeSpan = new RelativeSizeSpan(1.6f);

        return applyMarkup(text,
                new Object[]{firstSizeSpan, firstFont},
                new Object[]{secondSizeSpan, secondFont});
    }

    /**
     * Removes the curly braces in text and applies the Span objects in objs
     * to the text they enclosed. Each set of curly braces corresponds to the
     * next array of Span objects, so the number of arrays passed in should
     * match the number of {} pairs in text.
     */
    public static final Spannable applyMarkup(String text, Object[]... objs) {
        formattedText = new SpannableStringBuilder(text);
        // count picks the span array for the current pair, and skippedSpaces counts braces already
        // deleted, so subtracting it maps original indices onto formattedText. The search starts
        // at -1, which indexOf treats as 0.
        int count = 0;
        int skippedSpaces = 0;
        int currentPosition = -1;

        while (true) {
            // Braces are always found in the untouched original text and then shifted by
            // skippedSpaces. For "a{bc}d{e}", the first pair is at 1 and 4: index 1 then index 3
            // are deleted, and the span 1..3 covers "bc". The second pair is at 6 and 8 with
            // skippedSpaces 2: index 4 then index 5 are deleted, and the span 4..5 covers "e" in
            // "abcde".
            int indexOfCurlyOpener = text.indexOf('{', currentPosition);
            if (indexOfCurlyOpener == -1) {
                break;
            }
            currentPosition = text.indexOf('}', indexOfCurlyOpener);
            formattedText.delete(indexOfCurlyOpener - skippedSpaces, indexOfCurlyOpener - skippedSpaces + 1);
            // The closing brace now sits one place further left than in the original because the
            // opening brace was just removed, hence the extra minus one.
            formattedText.delete(currentPosition - skippedSpaces - 1, currentPosition - skippedSpaces);
            Object[] mObjArr = objs[count];
            for (Object ob : mObjArr) {
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge of the range
                // outside the span.
                formattedText.setSpan(ob, indexOfCurlyOpener - skippedSpaces, currentPosition - skippedSpaces - 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Removing two braces per pair shifts every later original index left by two.
            skippedSpaces += 2;
            count++;
        }

        return formattedText;
    }


    /**
     * Null views are skipped, and setVisibility is called only when the value actually changes.
     */
    public static void setVisibilityAll(int visibility, View... views) {
        for (View view : views) {
            if (view != null && view.getVisibility() != visibility) {
                view.setVisibility(visibility);
            }
        }
    }


    /**
     * Unlike setVisibilityAll, each view must be non-null, and setEnabled is called on every one.
     */
    public static void setEnabledAll(boolean enabled, View... views) {
        for (View view : views) {
            view.setEnabled(enabled);
        }
    }


    /**
     * Returns whether the application is running on a device
     * with Android 2.2 or higher.
     */
    public static boolean isFroyoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    /**
     * Returns whether the application is running on a device
     * with Android 4.1 or higher.
     */
    public static boolean isJellyBeanOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Returns whether the application is running on a device
     * with Android 4.4 or higher.
     */
    public static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }


    /**
     * Applies the Roboto font to the action bar title, if present.
     */
    public static void applyActionBarFont(Context context, Window window) {
        // The action bar title view is looked up by the framework's id name. If no such view is
        // found in the window, nothing is changed.
        int actionBarTitleId = Resources.getSystem().getIdentifier(
                "action_bar_title", "id", "android");
        TextView actionBarTitle = (TextView) window.findViewById(actionBarTitleId);
        if (actionBarTitle != null) {
            CalligraphyUtils.applyFontToTextView(context, actionBarTitle, "fonts/Roboto-Regular.ttf");
        }
    }


    /**
     * Shows an error message.
     */
    public static void showErrorMessage(Activity activity, int messageId) {
        // Error messages use the error background and 5 * 1000 as the AppMsg style's first
        // argument, where showMessage and showDialog pass Integer.MAX_VALUE.
        AppMsg.makeText(activity, messageId,
                new AppMsg.Style(5 * 1000, R.color.app_msg_error_bg)).show();
    }


    /**
     * Shows a generic app message.
     */
    public static void showMessage(Activity activity, int summaryDrawableRes,
                                   int messageId, int summaryTextId,
                                   View.OnClickListener clickListener) {
        // Resolves the summary string resource and delegates to the String overload.
        showMessage(activity, summaryDrawableRes, messageId,
                activity.getString(summaryTextId),
                clickListener);
    }


    /**
     * Shows a generic app message.
     */
    public static void showMessage(Activity activity, int summaryDrawableRes,
                                   int messageId, String summaryText,
                                   final View.OnClickListener clickListener) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflated without a parent; this view becomes the AppMsg's custom content, carrying the
        // summary text and the icon.
        View view = inflater.inflate(R.layout.view_custom_app_msg, null);

        TextView summaryTextView = (TextView) view.findViewById(R.id.summaryView);
        summaryTextView.setText(summaryText);

        ImageView iconView = (ImageView) view.findViewById(R.id.iconView);
        iconView.setImageResource(summaryDrawableRes);

        final AppMsg appMsg = AppMsg.makeText(activity, messageId,
                new AppMsg.Style(Integer.MAX_VALUE, R.color.app_msg_bg), view, true);

        // With a listener, a tap on the message view dismisses the message first and then forwards
        // the click to that listener.
        if (clickListener != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    appMsg.dismiss();
                    clickListener.onClick(v);
                }
            });
        }

        // The close button is always wired and only dismisses. The layout must contain a view with
        // the id android.R.id.closeButton.
        view.findViewById(android.R.id.closeButton).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        appMsg.dismiss();
                    }
                });

        appMsg.show();
    }


    /**
     * Shows a generic app alert dialog.
     */
    public static void showDialog(Activity activity, int summaryDrawableId,
                                  String summaryText,
                                  String description,
                                  String positiveButton,
                                  String negativeButton,
                                  final View.OnClickListener okListener,
                                  final View.OnClickListener cancelListener) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.view_custom_app_dialog, null);


        ImageView icon = (ImageView) view.findViewById(R.id.iconView);
        // A drawable id of 0 or less hides the icon instead of setting it.
        if (summaryDrawableId > 0) {
            icon.setImageResource(summaryDrawableId);
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }

        TextView titleTextView = (TextView) view.findViewById(R.id.title);
        // Null or empty summaryText hides the title, as TextUtils.isEmpty covers both.
        if (TextUtils.isEmpty(summaryText)) {
            titleTextView.setVisibility(View.GONE);
        } else {
            titleTextView.setText(summaryText);
            titleTextView.setVisibility(View.VISIBLE);
        }


        final AppMsg message = AppMsg
                .makeText(activity, description, new AppMsg.Style(Integer.MAX_VALUE, R.color.app_msg_bg),
                        view);

        message.setCancelable(true);


        TextView okButton = (TextView) view.findViewById(R.id.btn_ok);
        // An empty label hides a button, but its click listener is still attached. Each button
        // dismisses the message before calling its listener, which may be null.
        if (!TextUtils.isEmpty(positiveButton)) {
            okButton.setText(positiveButton);
            okButton.setVisibility(View.VISIBLE);
        } else {
            okButton.setVisibility(View.GONE);
        }
        okButton.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        message.dismiss();
                        if (okListener != null) {
                            okListener.onClick(v);
                        }
                    }
                });

        TextView cancelButton = (TextView) view.findViewById(R.id.btn_cancel);
        if (!TextUtils.isEmpty(negativeButton)) {
            cancelButton.setText(negativeButton);
            cancelButton.setVisibility(View.VISIBLE);
        } else {
            cancelButton.setVisibility(View.GONE);
        }
        cancelButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        message.dismiss();

                        if (cancelListener != null) {
                            cancelListener.onClick(v);
                        }
                    }
                });

        message.show();
    }


    public static void showShortSleepWarning(Context context) {
        String[] warningArray = context.getResources().getStringArray(R.array.short_sleep_warnings);
        long timeInMillis = System.currentTimeMillis();
        // Picks a warning by the clock: with three warnings and a current time of 1000000 ms, the
        // index is 1000000 % 3 = 1. The string array must not be empty. The explanation string is
        // appended directly after the chosen warning.
        final int selectedIndex = (int) (timeInMillis % (long) warningArray.length);
        String warning = warningArray[selectedIndex];
        String warningText = warning + context.getString(R.string.alarm_too_short_explain);
        Toast.makeText(context, warningText, Toast.LENGTH_LONG).show();
    }


    public static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel; 3 dp at density 1.5, for
        // example, gives 4.5 + 0.5 = 5.
        return (int) ((float) dp * density + 0.5f);
    }

    public static int spToPx(Context context, int sp) {
        // Uses scaledDensity, which includes the user's font size setting, and rounds the same way
        // as dpToPx.
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) ((float) sp * scaledDensity + 0.5f);
    }


    /**
     * Shows or hides the activity's indeterminate progress bar.
     */
    public static void setProgressVisible(Activity activity, boolean visible) {
        if (activity != null) {
            // A null activity is ignored. The bar is always set indeterminate before its
            // visibility changes.
            activity.setProgressBarIndeterminate(true);
            activity.setProgressBarVisibility(visible);
        }
    }


    /**
     * Returns whether the activity is finishing or has been destroyed.
     *
     * @param activity -- the activity to check
     * @return -- true if the activity is finishing or destroyed
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean isActivityAlive(Activity activity) {
        // True when the activity is finishing, or, on API 17 and later only, already destroyed;
        // below API 17 only isFinishing is consulted.
        return activity.isFinishing() ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed());
    }
}
