/*
 * Declares the three requests the backend makes of a screen and the two bundles, with final
 * fields, that carry an offer to it. An alert bundle brings its own listeners for both buttons, so
 * the screen only calls back the one the user picked. An HTML bundle carries just the message id
 * and the page's URI.
 */
package com.dravitro.backend.ui;

/**
 * What the backend asks of the screen that raised a checkpoint: show an offer as an alert or as an
 * HTML page, or follow a link.
 */
public interface BackendUiCallback {

    void showAppMsg(AlertAppMsgBundle bundle);

    void showAppMsg(HtmlAppMsgBundle bundle);

    void handleLink(String link);

    interface ActionListener {
        void onPerformed();
    }

    class AlertAppMsgBundle {
        public final String appMsgId;
        public final int iconType;
        public final String title;
        public final String text;
        public final String okText;
        public final String cancelText;
        public final ActionListener okListener;
        public final ActionListener cancelListener;

        /**
         * Every argument is stored as given, with no null checks, so a text or listener may arrive
         * as null.
         */
        public AlertAppMsgBundle(String appMsgId, int iconType, String title, String text, String okText,
                                 String cancelText, ActionListener okListener, ActionListener cancelListener) {
            this.appMsgId = appMsgId;
            this.iconType = iconType;
            this.title = title;
            this.text = text;
            this.okText = okText;
            this.cancelText = cancelText;
            this.okListener = okListener;
            this.cancelListener = cancelListener;
        }
    }

    class HtmlAppMsgBundle {
        public final String appMsgId;
        public final String uri;

        public HtmlAppMsgBundle(String appMsgId, String uri) {
            this.appMsgId = appMsgId;
            this.uri = uri;
        }
    }
}
