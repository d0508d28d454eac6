/*
 * Holds the login, login mode and customer id that CrmManager authorizes with, and lets them pass
 * between Android components as a Parcelable. The fields are public and mutable, and set() copies
 * another instance's values into this one.
 */
package com.dravitro.crm;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravitro.crm.util.ParcelUtils;

public class CrmCredentials implements Parcelable {

    /**
     * Android looks up this static CREATOR field by name to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<CrmCredentials> CREATOR =
            new CrmCredentialsCreator();

    public String login;
    public String loginMode;
    public String customerId;

    public CrmCredentials(String login, String loginMode, String customerId) {
        this.login = login;
        this.loginMode = loginMode;
        this.customerId = customerId;
    }

    /**
     * Must read fields in the same order writeToParcel writes them (login, login mode, customer
     * id), or the values land in the wrong fields.
     */
    private CrmCredentials(Parcel parcel) {
        this.login = ParcelUtils.readString(parcel);
        this.loginMode = ParcelUtils.readString(parcel);
        this.customerId = ParcelUtils.readString(parcel);
    }

    /**
     * Copies the three String references, so reassigning the source's fields later does not change
     * this object.
     */
    public void set(CrmCredentials credentials) {
        this.login = credentials.login;
        this.loginMode = credentials.loginMode;
        this.customerId = credentials.customerId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        ParcelUtils.writeString(parcel, login);
        ParcelUtils.writeString(parcel, loginMode);
        ParcelUtils.writeString(parcel, customerId);
    }

    private static class CrmCredentialsCreator implements Parcelable.Creator<CrmCredentials> {

        @Override
        public CrmCredentials createFromParcel(Parcel parcel) {
            return new CrmCredentials(parcel);
        }

        @Override
        public CrmCredentials[] newArray(int size) {
            return new CrmCredentials[size];
        }
    }
}
