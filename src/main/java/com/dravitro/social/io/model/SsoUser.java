/*
 * Value holder for a user identifier, built by the login and registration responses.
 */
package com.dravitro.social.io.model;

public class SsoUser {

    public String id;

    public SsoUser(String id) {
        this.id = id;
    }
}
