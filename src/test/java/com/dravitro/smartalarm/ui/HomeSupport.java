package com.dravitro.smartalarm.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.dravitro.smartalarm.googleplay.free.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Test support: HomeActivity launched as the start launches it, and the screen it shows.
 */
public final class HomeSupport {

    public static HomeActivity launch(Uri link) {
        deviceSyncManager();
        Intent intent = link == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, link);
        intent.setClass(RuntimeEnvironment.getApplication(), HomeActivity.class);
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /**
     * Robolectric has no sync manager service behind ContentResolver's static sync calls: a device's
     * one, with no syncs running, answers them here.
     */
    private static void deviceSyncManager() {
        try {
            Class<?> service = Class.forName("android.content.IContentService");
            Object manager = Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            Class<?> type = method.getReturnType();
                            return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
                        }
                    });
            ReflectionHelpers.setStaticField(ContentResolver.class, "sContentService", manager);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets loaders and queries finish on their threads and delivers their results. */
    public static void settle() {
        for (int i = 0; i < 10; i++) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static Fragment shown(HomeActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Closes the launch tutorial through its Close action. */
    public static HomeActivity pastTutorial() {
        HomeActivity activity = launch(null);
        shadowOf(activity).clickMenuItem(R.id.action_close);
        settle();
        return activity;
    }

    /** Whether the view or one of its children shows the text. */
    public static boolean showsText(View view, String text) {
        return findText(view, text) != null;
    }

    /** The view showing the text, or null. */
    public static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the text, as a finger does: the nearest clickable view around it takes the tap. */
    public static void clickText(View root, String text) {
        View view = findText(root, text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
    }

    /** Taps the row of a list or grid that shows the text. */
    public static void clickRow(View root, String text) {
        View row = findText(root, text);
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        settle();
    }
}
