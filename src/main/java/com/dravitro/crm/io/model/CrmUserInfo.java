package com.dravitro.crm.io.model;

import android.text.format.Time;

/**
 * Profile fields for a user; the constructor sets only nick, and null fields are omitted by Gson,
 * while birthday is sent as epoch milliseconds via the Time adapter.
 */
public class CrmUserInfo {
    public String nick;
    public String firstname;
    public String lastname;
    public String email;
    public Time birthday;
    public String country;
    public String lang;
    public String gender;

    public CrmUserInfo(String nick) {
        this.nick = nick;
    }
}
