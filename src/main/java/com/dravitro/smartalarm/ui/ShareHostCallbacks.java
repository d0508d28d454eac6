/*
 * Lets sharing code reach the host's Facebook session helper and present a Facebook dialog whose
 * result is tracked.
 */
package com.dravitro.smartalarm.ui;

import com.facebook.widget.FacebookDialog;
import com.dravitro.smartalarm.ui.helper.MessageNotifier;

public interface ShareHostCallbacks {

    MessageNotifier getSessionManager();

    void presentDialog(FacebookDialog pendingCall);

}
