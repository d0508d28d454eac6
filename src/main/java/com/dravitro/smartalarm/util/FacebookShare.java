/*
 * Wraps Facebook SDK calls for sharing the app and opening a page. buildShareDialog builds an Open
 * Graph action dialog directly. shareThenRun and shareViaFeed first ask MessageNotifier to open a
 * session, and only in its onSessionOpened callback do they open a page or show the feed dialog.
 * The page URI depends on whether the Facebook app is installed and on its version code, with the
 * website used when the app is absent.
 */
package com.dravitro.smartalarm.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.OpenGraphAction;
import com.facebook.model.OpenGraphObject;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.smartalarm.ui.helper.MessageNotifier;

import java.util.Arrays;
import java.util.List;

public class FacebookShare {

    public static final List<String> PERMISSIONS = Arrays.asList("public_profile", "email", "user_friends", "user_birthday");

    /**
     * Builds a post-type object with title, description, image and URL, attaches it to the action
     * under the graph property, and names that property as the preview property of the dialog.
     */
    public static FacebookDialog buildShareDialog(Activity activity, String linkUrl) {
        // Create an object
        OpenGraphObject object = OpenGraphObject.Factory.createForPost("graph");
        // Set the object's properties
        object.setProperty("title", activity.getString(R.string.facebook_share_graph_title));
        object.setProperty("description", activity.getString(R.string.facebook_share_graph_description));
        object.setProperty("image", "http://cdn.example/alarm/fb_graph_icon.png");
        object.setUrl(linkUrl);
        object.setProperty("graph", linkUrl);
        // Create an action
        OpenGraphAction action = GraphObject.Factory.create(OpenGraphAction.class);
        action.setType("alarmapp:share");
        action.setProperty("graph", object);

        // Create the content
        return new FacebookDialog.OpenGraphActionDialogBuilder(activity, action, "graph").build();
    }

    /**
     * The callback runs right after the page open is posted to the UI thread, not after the user
     * returns from the page. A null callback is allowed.
     */
    public static void shareThenRun(final Activity activity, final MessageNotifier messageSink, final String link, final ShareCallback callback) {
        messageSink.openSession(activity, new MessageNotifier.MessageListener() {
            @Override
            public void onSessionOpened() {
                openFacebookPage(activity, link);
                if (callback != null) {
                    callback.onShared();
                }
            }
        });
    }

    private static void openFacebookPage(final Activity activity, final String link) {
        final Uri facebookURI = buildFacebookUri(activity, link);
        // isFinishing is checked before posting and again inside the Runnable, because the
        // activity may finish between posting and running.
        if (!activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity.isFinishing()) {
                        return;
                    }
                    final Intent facebookIntent = new Intent(Intent.ACTION_VIEW, facebookURI);
                    activity.startActivity(facebookIntent);
                }
            });
        }
    }

    private static final int VERSION_CODE_WITH_PAGES_URL = 3002850;

    /**
     * Version codes at or above VERSION_CODE_WITH_PAGES_URL get the facewebmodal form with a full
     * web link, lower ones the page form. If the app is not installed, NameNotFoundException
     * selects the plain web URL.
     */
    private static Uri buildFacebookUri(Activity activity, String link) {
        Uri uri;
        try {
            PackageManager packageManager = activity.getPackageManager();
            final PackageInfo info = packageManager.getPackageInfo("com.facebook.katana", 0);
            if (info.versionCode >= VERSION_CODE_WITH_PAGES_URL) {
                uri = Uri.parse("fb://facewebmodal/f?href=https://www.facebook.com/" + link);
            } else {
                uri = Uri.parse("fb://page/" + link);
            }
        } catch (PackageManager.NameNotFoundException e) {
            uri = Uri.parse("https://www.facebook.com/" + link);
        }
        return uri;
    }

    public static void shareViaFeed(Activity activity, MessageNotifier messageSink, String link) {
        messageSink.openSession(activity, new FeedShareAction(activity, link));
    }

    /**
     * Session callback that shows the feed dialog for the stored activity and link once the
     * session opens.
     */
    private static class FeedShareAction implements MessageNotifier.MessageListener {

        private Activity activity;
        private String link;

        private FeedShareAction(Activity activity, String link) {
            this.activity = activity;
            this.link = link;
        }

        private static void showFeedDialog(Activity activity, String link) {
            final Bundle params = new Bundle();
            params.putString("name", activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString());
            params.putString("caption", activity.getString(R.string.facebook_share_graph_title));
            params.putString("description", activity.getString(R.string.facebook_share_graph_description));
            params.putString("link", link);
            params.putString("picture", "http://cdn.example/alarm/fb_graph_icon.png");

            // Uses the active session, which onSessionOpened implies is open. The completion
            // listener ignores both the result and any error.
            WebDialog feedDialog = (
                    new WebDialog.FeedDialogBuilder(activity,
                            Session.getActiveSession(),
                            params))
                    .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                        @Override
                        public void onComplete(Bundle values,
                                               FacebookException error) {
                        }

                    })
                    .build();
            feedDialog.show();
        }

        @Override
        public void onSessionOpened() {
            showFeedDialog(activity, link);
        }
    }

    /**
     * Called by shareThenRun after the page open has been posted.
     */
    public static interface ShareCallback {

        public void onShared();
    }
}
