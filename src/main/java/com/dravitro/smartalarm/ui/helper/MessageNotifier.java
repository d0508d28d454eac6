/*
 * Forwards activity lifecycle calls to the Facebook UiLifecycleHelper and tells waiting listeners
 * when the active Facebook session is open. Listeners join through openSession. Each is notified
 * once, from either the session status callback or a later onActivityResult, and is then dropped.
 * BaseActivity owns one instance and drives its lifecycle methods.
 */
package com.dravitro.smartalarm.ui.helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.dravitro.smartalarm.util.FacebookShare;

import java.util.ArrayList;
import java.util.List;

public class MessageNotifier implements Session.StatusCallback {

    /**
     * A listener to be notified when the session is opened.
     *
     */
    public interface MessageListener {

        void onSessionOpened();
    }

    private final UiLifecycleHelper lifecycleHelper;
    /**
     * Listeners waiting for an open session; each is removed after its one notification.
     */
    private final List<MessageListener> listeners;

    public MessageNotifier(Activity activity) {

        // The helper gets no status callback, so listeners hear of session changes only through
        // the callback set in openSession and through onActivityResult.
        lifecycleHelper = new UiLifecycleHelper(activity, null);
        listeners = new ArrayList<MessageListener>();
    }

    public void onCreate(Bundle savedInstanceState) {

        lifecycleHelper.onCreate(savedInstanceState);
    }

    public void onResume() {

        lifecycleHelper.onResume();
    }

    public void onPause() {

        lifecycleHelper.onPause();
    }

    public void onStop() {

        lifecycleHelper.onStop();
    }

    public void onDestroy() {

        lifecycleHelper.onDestroy();
    }

    public void onSaveInstanceState(Bundle outState) {

        lifecycleHelper.onSaveInstanceState(outState);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        lifecycleHelper.onActivityResult(requestCode, resultCode, data);
        // After the helper processes a result, an already open active session releases any waiting
        // listeners.
        notifyListeners(isSessionOpen(Session.getActiveSession()));
    }

    public void trackPendingCall(FacebookDialog.PendingCall call) {

        // Lets the helper match a dialog's result in onActivityResult to the dialog that started
        // it.
        lifecycleHelper.trackPendingDialogCall(call);
    }

    public void openSession(Activity activity, MessageListener listener) {

        // The listener is added before the session opens, so it is notified however quickly the
        // callback arrives.
        listeners.add(listener);
        Session session = Session.getActiveSession();

        if (!isSessionOpen(session)) {
            session.openForRead(new Session.OpenRequest(activity)
                // set permissions
                .setPermissions(FacebookShare.PERMISSIONS)
                // set callback
                .setCallback(this));
        } else {
            Session.openActiveSession(activity, true, FacebookShare.PERMISSIONS, this);
        }
    }

    @Override
    public void call(Session session, SessionState state, Exception exception) {

        // Called by the Facebook SDK on session state changes; only open states notify listeners.
        notifyListeners(isStateOpen(state));
    }

    private boolean isSessionOpen(Session session) {

        return (session != null)
            && isStateOpen(session.getState());
    }

    private boolean isStateOpen(SessionState state) {

        return state.isOpened() && !state.isClosed();
    }

    private void notifyListeners(boolean state) {

        if (state && !listeners.isEmpty()) {
            // Iterates over a copy so that removing each listener after its call does not break
            // the loop; a listener added during onSessionOpened waits for the next notification.
            for (MessageListener listener : new ArrayList<MessageListener>(listeners)) {
                listener.onSessionOpened();
                listeners.remove(listener);
            }
        }
    }
}
