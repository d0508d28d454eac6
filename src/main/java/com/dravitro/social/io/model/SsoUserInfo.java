/*
 * Immutable profile of a user, read field by field by RegisterUserSsoRequest when it builds a
 * registration request. Every field is final and set once in the constructor, so a changed profile
 * needs a new instance.
 */
package com.dravitro.social.io.model;

import android.text.format.Time;

public class SsoUserInfo {

    public final String nick;
    public final String name;
    public final String firstName;
    public final String lastName;
    /**
     * Kept as an android.text.format.Time rather than a string, so any date formatting is left to
     * whoever reads this field.
     */
    public final Time birthday;
    public final String gender;
    public final String email;
    public final String location;
    public final String country;
    public final String pictureUrl;

    public SsoUserInfo(String nick, String name, String firstName, String lastName,
                       Time birthday, String gender, String email, String location,
                       String country, String pictureUrl) {
        this.nick = nick;
        this.name = name;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.birthday = birthday;
        this.gender = gender;
        this.location = location;
        this.country = country;
        this.pictureUrl = pictureUrl;
    }

    @Override
    public String toString() {
        return "SsoUserInfo{" +
                "nick='" + nick + '\'' +
                ", name='" + name + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", email='" + email + '\'' +
                ", birthday=" + birthday +
                ", gender='" + gender + '\'' +
                ", location='" + location + '\'' +
                ", country='" + country + '\'' +
                ", pictureUrl='" + pictureUrl + '\'' +
                '}';
    }
}
