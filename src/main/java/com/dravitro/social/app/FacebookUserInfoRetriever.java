/*
 * Reads the logged-in Facebook user's profile through the active session and converts it to an
 * SsoUserInfo; it also exposes the session's access token. retrieve issues a blocking /me request
 * only when the session is opened. The private wrapper then maps the graph user's fields, turning
 * the birthday into a Time, gender into a one-letter code and location into a place name and a
 * country. Missing pieces become null rather than failing.
 */
package com.dravitro.social.app;

import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.model.GraphLocation;
import com.facebook.model.GraphPlace;
import com.facebook.model.GraphUser;
import com.dravitro.social.io.model.SsoUserInfo;

public class FacebookUserInfoRetriever {

    /**
     * Returns null when there is no active session.
     */
    public static String getAccessToken(){
        Session session = Session.getActiveSession();
        String token = null;
        if (session != null) {
            token = session.getAccessToken();
        }
        return token;
    }

    public SsoUserInfo retrieve() {
        SsoUserInfo info = null;

        Session session = Session.getActiveSession();

        // A session that is not opened yields null without any network request.
        if (session.getState().isOpened()) {
            try {
                GraphUser graphUser = Request.newMeRequest(session, null).executeAndWait().getGraphObjectAs(GraphUser.class);

                Log.d(null, graphUser.toString());

                GraphUserWrapper graphUserWrapper = new GraphUserWrapper(graphUser);
                info = graphUserWrapper.asSsoUserInfo();
            }
            catch (NullPointerException e) {
                // A null graph user, for instance from a failed request, surfaces here as a
                // NullPointerException, is logged, and leaves info null.
                Log.e(null, "Error retrieving user profile", e);
            }
        }
        return info;
    }

    private static class GraphUserWrapper {

        private final GraphUser user;

        private GraphUserWrapper(GraphUser user) {
            this.user = user;
        }

        public SsoUserInfo asSsoUserInfo() {
            return new SsoUserInfo(
                    user.getUsername(),
                    user.getName(),
                    user.getFirstName(),
                    user.getLastName(),
                    getBirthday(),
                    getGender(),
                    getEmail(),
                    getLocation(),
                    getCountry(),
                    null);
        }

        private String getEmail() {
            return (String) user.getProperty("email");
        }

        private Time getBirthday() {
            Time birthday = null;

            String birthdayStr = user.getBirthday();

            if (!TextUtils.isEmpty(birthdayStr)) {
                // Birthday comes as MM/DD/YYYY; Time months are zero-based
                String[] bits = birthdayStr.split("/", 3);

                if (bits.length == 3) {
                    birthday = new Time();
                    birthday.set(Integer.valueOf(bits[1]), Integer.valueOf(bits[0]) - 1, Integer.valueOf(bits[2]));
                }
            }

            return birthday;
        }

        private String getGender() {
            String gender = null;

            String genderStr = (String) user.getProperty("gender");

            // Matching ignores case; any other value, or none, gives null.
            if ("male".equalsIgnoreCase(genderStr)) {
                gender = "m";
            }
            else if ("female".equalsIgnoreCase(genderStr)) {
                gender = "f";
            }

            return gender;
        }

        private String getLocation() {
            String location = null;

            GraphPlace graphPlace = user.getLocation();

            if (graphPlace != null) {
                location = graphPlace.getName();
            }

            return location;
        }

        private String getCountry() {
            String country = null;

            GraphPlace graphPlace = user.getLocation();

            if (graphPlace != null) {
                // Country needs both the place and its nested location; if either is missing the
                // result is null.
                GraphLocation graphLocation = graphPlace.getLocation();

                if (graphLocation != null) {
                    country = graphLocation.getCountry();
                }
            }

            return country;
        }
    }
}
