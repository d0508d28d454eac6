/*
 * Reply to an email and password login, carrying the logged-in user's id.
 */
package com.dravitro.social.io.response;

import android.text.TextUtils;

import com.dravitro.social.io.model.SsoUser;

import java.io.IOException;

public class LoginSsoResponse extends SsoResponse {

    public String id;

    @Override
    public void checkData() throws IOException {
        // A null or empty id throws an IOException with no message.
        if (TextUtils.isEmpty(id)) {
          throw new IOException();
        }
    }

    public SsoUser getSsoUser() {
        SsoUser ssoUser = new SsoUser(this.id);

        return ssoUser;
    }
}
