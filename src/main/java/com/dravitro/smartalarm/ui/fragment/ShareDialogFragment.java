/*
 * Lets the user pick an app to share plain text with and hands the choice back to the fragment
 * that opened it. show() puts the text in the arguments and sets the caller as target fragment.
 * onCreate then asks the package manager for every activity that accepts an ACTION_SEND text/plain
 * intent, turns each into a ShareTarget, adds a FACEBOOK entry when that package is absent, and
 * sorts the list by ShareApp order. onCreateDialog lists these through ShareTargetAdapter, and a
 * click builds the intent and calls ShareCallback on the target fragment; the adapter and base
 * intent come from onCreate, which runs before onCreateDialog.
 */
package com.dravitro.smartalarm.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dravitro.smartalarm.googleplay.free.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Simple share dialog fragment
 *
 * <p>Caller of this fragment should implement {@link ShareDialogFragment.ShareCallback} interface
 * to process callback function when one of the share target has been selected.</p>
 *
 */
public class ShareDialogFragment extends DialogFragment implements DialogInterface.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Built in onCreate and read by onCreateDialog and onClick; click positions index into it.
     */
    private ShareTargetAdapter adapter;
    /**
     * Base ACTION_SEND text/plain intent, used both for the package manager query and as the
     * template copied for each selection.
     */
    private Intent shareIntent;

    /**
     * The text goes into the arguments bundle so the fragment manager keeps it if the dialog is
     * recreated.
     */
    public static Bundle createArguments(String textToShare) {
        final Bundle arguments = new Bundle();
        arguments.putString("text_to_share", textToShare);
        return arguments;
    }

    public static void show(Fragment fragment, String textToShare) {
        final DialogFragment shareDialog = new ShareDialogFragment();
        shareDialog.setArguments(ShareDialogFragment.createArguments(textToShare));
        // The caller becomes the target fragment; onClick delivers the result only when it
        // implements ShareCallback, and otherwise a selection does nothing.
        shareDialog.setTargetFragment(fragment, 0);
        shareDialog.show(fragment.getFragmentManager(), "share_dialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get all the applications that can share text content
        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        List<ShareTarget> shareActivities = new ArrayList<>();
        List<ResolveInfo> resInfos = getActivity().getPackageManager().queryIntentActivities(shareIntent, 0);
        for (ResolveInfo resInfo : resInfos) {
            // Entries whose icon or label cannot be loaded come back null and are left out.
            ShareTarget info = ShareTarget.create(getActivity(), resInfo);
            if (info != null) {
                shareActivities.add(info);
            }
        }

        // always make sure there is a Facebook share target
        if (!ShareApp.FACEBOOK.isInstalled(getActivity())) {
            shareActivities.add(ShareApp.FACEBOOK.getShareTarget(getActivity()));
        }

        // now sort the result in certain order
        Collections.sort(shareActivities, new ShareTargetComparator());

        // update the adapter
        adapter = new ShareTargetAdapter(getActivity(), shareActivities);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.share_dialog_title)
                .setAdapter(adapter, this)
                .setOnItemSelectedListener(this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Fragment targetFragment = getTargetFragment();
        if (targetFragment instanceof ShareCallback) {
            ShareTarget info = adapter.getItem(which);
            // Unknown packages map to UNDEFINED; the callback chooses how to share based on this
            // value.
            ShareApp app = ShareApp.fromPackageName(info.packageName);

            // The base intent is copied. Each target resolved from the package manager gets the
            // text and its component; the Facebook entry, which names no activity, stays bare.
            Intent intent = new Intent(shareIntent);
            if (info.activityName != null) {
                final String textToShare = getArguments() != null ? getArguments().getString("text_to_share") : "";
                intent.putExtra(Intent.EXTRA_TEXT, textToShare);
                intent.setComponent(new ComponentName(info.packageName, info.activityName));
            }

            ((ShareCallback) targetFragment).onShareTargetSelected(app, intent);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Adapter used to show available share targets in a list
     */
    private static final class ShareTargetAdapter extends ArrayAdapter<ShareTarget> {

        public ShareTargetAdapter(Context context, List<ShareTarget> shareActivities) {
            super(context, R.layout.list_item_share_app, shareActivities);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The item layout's root must be a TextView because the base view is cast; the icon is
            // placed on its left and the label replaces the default text.
            final TextView textView = (TextView) super.getView(position, convertView, parent);
            final ShareTarget info = getItem(position);
            textView.setCompoundDrawablesWithIntrinsicBounds(info.icon, null, null, null);
            textView.setText(info.label);
            return textView;
        }
    }

    /**
     * A share information class
     */
    public static class ShareTarget {
        /**
         * These package-private fields are read directly by the adapter, the comparator and
         * onClick; activityName is null for the placeholder from ShareApp.getShareTarget.
         */
        Drawable icon;
        CharSequence label;
        String packageName;
        String activityName;

        ShareTarget(String packageName, String activityName, Drawable icon, CharSequence label) {
            this.packageName = packageName;
            this.activityName = activityName;
            this.icon = icon;
            this.label = label;
        }

        /**
         * Builds a target from a resolved activity. The label comes from the activity's own
         * labelRes in the app's resources when that is set, and from the application label
         * otherwise; if those resources or the package cannot be found, the error is logged and
         * null is returned.
         */
        static ShareTarget create(Context context, ResolveInfo resolveInfo) {
            final ActivityInfo activity = resolveInfo.activityInfo;
            final String packageName = activity.packageName;
            final String activityName = activity.name;
            final PackageManager pm = context.getPackageManager();
            try {
                final ApplicationInfo applicationInfo = activity.applicationInfo;
                final Drawable icon = activity.loadIcon(pm);
                final int labelRes = activity.labelRes;
                final CharSequence label = labelRes != 0
                        ? pm.getResourcesForApplication(applicationInfo).getString(labelRes)
                        : pm.getApplicationLabel(applicationInfo);
                return new ShareTarget(packageName, activityName, icon, label);
            } catch (Resources.NotFoundException e) {
                Log.e(null, "Error getting resources for package " + packageName, e);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(null, "Error getting resources for package " + packageName, e);
            }
            return null;
        }
    }

    /**
     * Comparator used to sort list of share targets
     */
    private static final class ShareTargetComparator implements Comparator<ShareTarget> {

        @Override
        public int compare(ShareTarget lhs, ShareTarget rhs) {
            // Returns the difference of the ShareApp ordinals: TWITTER (1) against GMAIL (3) gives
            // -2, so TWITTER sorts first, and two unknown apps compare equal.
            final ShareApp lhsApp = ShareApp.fromPackageName(lhs.packageName);
            final ShareApp rhsApp = ShareApp.fromPackageName(rhs.packageName);
            return lhsApp.ordinal() - rhsApp.ordinal();
        }
    }

    /**
     * Declaration order is also the sort order, so reordering the constants reorders the dialog;
     * UNDEFINED is last, which keeps unknown apps at the bottom.
     */
    public enum ShareApp {

        FACEBOOK("com.facebook.katana"),
        TWITTER("com.twitter.android"),
        GOOGLE_PLUS("com.google.android.apps.plus"),
        GMAIL("com.google.android.gm"),
        UNDEFINED("undefined");

        private final String packageName;

        private ShareApp(String packageName) {
            this.packageName = packageName;
        }

        /**
         * Scans the constants in order but skips UNDEFINED, so its placeholder name never matches
         * a real package; any package not listed returns UNDEFINED.
         */
        public static ShareApp fromPackageName(String packageName) {
            ShareApp result = UNDEFINED;
            for (ShareApp app : values()) {
                if (app != UNDEFINED && packageName.equals(app.packageName)) {
                    result = app;
                    break;
                }
            }
            return result;
        }

        /**
         * A package counts as installed when getPackageInfo succeeds; NameNotFoundException means
         * it is not.
         */
        public boolean isInstalled(Context context) {
            boolean installed = true;
            final PackageManager packageManager = context.getPackageManager();
            try {
                packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                installed = false;
            }
            return installed;
        }

        public ShareTarget getShareTarget(Context context) {
            // Icon and label come from fixed resources whatever constant this is called on, and
            // here it is called only for FACEBOOK; the null activity name makes onClick leave the
            // intent without text or component.
            return new ShareTarget(packageName, null, context.getResources().getDrawable(R.drawable.icon_katana), context.getString(R.string.facebook));
        }
    }

    /**
     * Callback interface to notify caller that on of the share targets has been selected
     */
    public interface ShareCallback {

        /**
         * This is called when one of the share targets has been selected
         * @param app selected share application
         * @param shareIntent recommended share intent
         */
        public void onShareTargetSelected(ShareApp app, Intent shareIntent);
    }
}
