/*
 * Attaches the message view straight to the activity's content frame in show(). The AppMsg library
 * queues messages and shows them one at a time, but messages shown here at once can overlap.
 */
package com.popup.message;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for the AppMsg in-layout message library (not served by any registry): the message view
 * is put on top of the activity's content and taken off again after its duration or on dismiss().
 */
public class AppMsg {

    public static class Style {
        final int duration;
        final int background;

        public Style(int duration, int background) {
            this.duration = duration;
            this.background = background;
        }
    }

    private final Activity activity;
    private final View view;
    private final Style style;
    private final Runnable hide = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    private AppMsg(Activity activity, View view, CharSequence text, Style style) {
        this.activity = activity;
        this.view = view;
        this.style = style;
        view.setBackgroundResource(style.background);
        View message = view.findViewById(android.R.id.message);
        if (message instanceof TextView) {
            ((TextView) message).setText(text);
        }
    }

    public static AppMsg makeText(Activity activity, int resId, Style style) {
        TextView view = new TextView(activity);
        view.setId(android.R.id.message);
        view.setGravity(Gravity.CENTER);
        return new AppMsg(activity, view, activity.getText(resId), style);
    }

    public static AppMsg makeText(Activity activity, int resId, Style style, View view, boolean floating) {
        return new AppMsg(activity, view, activity.getText(resId), style);
    }

    public static AppMsg makeText(Activity activity, CharSequence text, Style style, View view) {
        return new AppMsg(activity, view, text, style);
    }

    public void setCancelable(boolean cancelable) {
        view.setOnClickListener(cancelable ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        } : null);
    }

    public boolean isShowing() {
        return view.getParent() != null;
    }

    public void show() {
        if (isShowing()) return;
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        content.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        if (style.duration != Integer.MAX_VALUE) {
            view.postDelayed(hide, style.duration);
        }
    }

    public void dismiss() {
        view.removeCallbacks(hide);
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
