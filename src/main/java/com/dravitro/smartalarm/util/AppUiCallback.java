package com.dravitro.smartalarm.util;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.dravitro.backend.ui.BackendUiCallback;
import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.smartalarm.ui.ActivityHost;
import com.dravitro.smartalarm.ui.HtmlMessageActivity;
import com.dravitro.smartalarm.ui.helper.MessageNotifier;
import com.dravitro.smartalarm.ui.widget.MainMenuController;

/**
 * Carries out backend UI requests inside a given Activity. Alert messages become dialogs through
 * AppUi.showDialog, HTML messages open HtmlMessageActivity, and links go to a new
 * MainMenuController.LinkHandler. The activity, dialog host and message notifier given at
 * construction are shared by every call. The backend's numeric icon types are mapped here to
 * drawable resources.
 */
public class AppUiCallback implements BackendUiCallback {

    private Activity activity;
    private ActivityHost dialogHost;
    private MessageNotifier messageSink;

    public AppUiCallback(final Activity activity, final ActivityHost dialogHost, final MessageNotifier messageSink) {
        this.activity = activity;
        this.dialogHost = dialogHost;
        this.messageSink = messageSink;
    }

    @Override
    public void showAppMsg(final AlertAppMsgBundle bundle) {
        // A button listener is built only when the bundle has the matching callback; otherwise
        // null is passed on to showDialog.
        final View.OnClickListener okClick = bundle.okListener == null ? null : new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bundle.okListener.onPerformed();
            }
        };
        View.OnClickListener cancelClick = bundle.cancelListener == null ? null : new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bundle.cancelListener.onPerformed();
            }
        };

        AppUi.showDialog(activity, getIconResource(bundle.iconType), bundle.title, bundle.text, bundle.okText, bundle.cancelText, okClick, cancelClick);
    }

    @Override
    public void showAppMsg(HtmlAppMsgBundle bundle) {
        final Intent showAppMsg = HtmlMessageActivity.createIntent(activity, bundle.appMsgId, bundle.uri);
        activity.startActivity(showAppMsg);
    }

    @Override
    public void handleLink(String link) {
        // A new handler is built on each call from the stored activity, host and notifier.
        new MainMenuController.LinkHandler(activity, dialogHost, messageSink, null).handleLink(link);
    }

    /**
     * Maps backend icon types to drawables: 0 gives 0 (no icon), 1 the alert icon, 100 the beta
     * logo. Any other value, such as 7, recurses with 1 and also gets the alert icon.
     */
    private int getIconResource(int iconType) {
        final int iconResource;
        switch (iconType) {
            case 0:
                iconResource = 0;
                break;
            case 1:
                iconResource = R.drawable.ic_app_msg_alert;
                break;
            case 100:
                iconResource = R.drawable.ic_app_msg_beta_logo;
                break;
            default:
                iconResource = getIconResource(1);
        }
        return iconResource;
    }

}
