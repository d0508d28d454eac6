/*
 * Models a user's trial-period bonus state and computes the CRM attribute operations that move it
 * forward. Bonus definitions come from CRM user settings, and the per-user state (available,
 * active, stopped, redeemed) comes from CRM user attributes. Builder collects both through
 * setUserAttributes and setUserSettings, then build fills in nulls and creates a TrialPeriod with
 * unmodifiable lists. updateUserAttributes and the deep-link handlers return arrays of
 * CrmUserAttributeOp, and they return an empty array until both sources have been loaded. Parcel
 * writing and reading follow one fixed field order, so the two must change together.
 */
package com.dravitro.backend.settings;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.util.TimeFormatException;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.dravitro.backend.attributes.BonusActiveExpirationDateUserAttribute;
import com.dravitro.backend.attributes.BonusActiveUserAttribute;
import com.dravitro.backend.attributes.BonusAvailableOfferUserAttribute;
import com.dravitro.backend.attributes.BonusAvailableUserAttribute;
import com.dravitro.backend.attributes.BonusRedeemedListUserAttribute;
import com.dravitro.backend.attributes.BonusStoppedOfferUserAttribute;
import com.dravitro.backend.attributes.BonusStoppedUserAttribute;
import com.dravitro.backend.util.IndentingPrintWriter;
import com.dravitro.backend.util.ListUtils;
import com.dravitro.crm.util.ParcelUtils;
import com.dravitro.backend.util.TimeUtils;
import com.dravitro.crm.io.model.CrmUserAttribute;
import com.dravitro.crm.io.model.CrmUserAttributeOp;
import com.dravitro.crm.io.model.CrmUserSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TrialPeriod implements Parcelable {
    /**
     * Set by Builder.setUserAttributes and Builder.setUserSettings; every state-changing method
     * returns no operations unless both are true.
     */
    private final boolean hasAttributes;
    private final boolean hasSettings;
    private final List<TrialPeriodBonus> bonuses;
    private final String availableBonusId;
    private final String activeBonusId;
    /**
     * Deadline of the active bonus; Builder.build substitutes new Time() when no attribute
     * supplied one.
     */
    private final Time activeBonusExpirationDate;
    private final String stoppedBonusId;
    private final String stoppedOfferId;
    /**
     * Bonus ids already used up; a bonus listed here is never offered again by
     * updateUserAttributes.
     */
    private final List<String> redeemedBonusIds;

    /**
     * Reads fields in exactly the order writeToParcel writes them: two ints as booleans, the bonus
     * list, two strings, the time, two strings, then the redeemed list.
     */
    public TrialPeriod(Parcel in) {
        this(in.readInt() == 1, in.readInt() == 1, in.createTypedArrayList(TrialPeriodBonus.CREATOR), ParcelUtils.readString(in),
                ParcelUtils.readString(in), ParcelUtils.readTime(in), ParcelUtils.readString(in), ParcelUtils.readString(in), in.createStringArrayList());
    }

    public TrialPeriod(boolean hasAttributes,
                       boolean hasSettings,
                       List<TrialPeriodBonus> bonuses,
                       String availableBonusId,
                       String activeBonusId,
                       Time activeBonusExpirationDate,
                       String stoppedBonusId,
                       String stoppedOfferId,
                       List<String> redeemedBonusIds) {
        this.hasAttributes = hasAttributes;
        this.hasSettings = hasSettings;
        // Collections.unmodifiableList throws on a null list, which is why Builder.build replaces
        // null lists with empty ones.
        this.bonuses = Collections.unmodifiableList(bonuses);
        this.availableBonusId = availableBonusId;
        this.activeBonusId = activeBonusId;
        this.activeBonusExpirationDate = TimeUtils.create(activeBonusExpirationDate);
        this.stoppedBonusId = stoppedBonusId;
        this.stoppedOfferId = stoppedOfferId;
        this.redeemedBonusIds = Collections.unmodifiableList(redeemedBonusIds);
    }

    /**
     * Cases are tried in a fixed order: offer the next bonus when none is pending, end an expired
     * active bonus, then drop an available id that matches no bonus. Only the first case that
     * produces operations returns them, so each call makes at most one transition.
     */
    public CrmUserAttributeOp[] updateUserAttributes() {
        if (!hasAttributes || !hasSettings) {
            return new CrmUserAttributeOp[0];
        }

        // Only runs when no bonus is available, active or stopped; if every bonus is redeemed or
        // none are defined, control falls through to the later checks.
        if (TextUtils.isEmpty(availableBonusId) && TextUtils.isEmpty(activeBonusId) && TextUtils.isEmpty(stoppedBonusId)) {
            // calculate next bonus to be available

            List<TrialPeriodBonus> availableBonuses = ListUtils.filter(bonuses, new ListUtils.Predicate<TrialPeriodBonus>() {
                @Override
                public boolean apply(final TrialPeriodBonus bonus) {
                    // A bonus is kept only when no redeemed id equals its id; e.g. bonuses [a, b,
                    // c] with redeemed [a] leave [b, c].
                    List<String> filter = ListUtils.filter(redeemedBonusIds, new ListUtils.Predicate<String>() {
                        @Override
                        public boolean apply(String redeemedId) {
                            return redeemedId.equals(bonus.id);
                        }
                    });
                    return filter.size() == 0;
                }
            });

            if (availableBonuses.size() > 0) {
                // The first unredeemed bonus in settings order is chosen, so for [b, c] bonus b is
                // offered and c waits.
                TrialPeriodBonus availableBonus = availableBonuses.get(0);
                // With a welcome offer the bonus only becomes available and waits for an
                // accept-available deep link; its goodbye offer is stored as the stopped offer for
                // use when it later expires.
                if (!TextUtils.isEmpty(availableBonus.welcomeOfferId)) {
                    return new CrmUserAttributeOp[]{
                            new BonusAvailableUserAttribute().set(availableBonus.id).build(),
                            new BonusAvailableOfferUserAttribute().set(availableBonus.welcomeOfferId).build(),
                            new BonusStoppedOfferUserAttribute().set(availableBonus.goodbyeOfferId).build()
                    };
                }

                // Without a welcome offer the bonus is activated at once, with its expiration
                // computed by TimeUtils.addDays from now and durationDays.
                if (TextUtils.isEmpty(availableBonus.welcomeOfferId)) {
                    return new CrmUserAttributeOp[]{
                            new BonusAvailableUserAttribute().set("").build(),
                            new BonusAvailableOfferUserAttribute().set("").build(),
                            new BonusActiveUserAttribute().set(availableBonus.id).build(),
                            new BonusActiveExpirationDateUserAttribute().set(TimeUtils.addDays(TimeUtils.now(), availableBonus.durationDays)).build()
                    };
                }
            }

        }

        // An active bonus whose deadline is in the past is ended; the expiration attribute is
        // reset to TimeUtils.create(0) in both branches.
        if (!TextUtils.isEmpty(activeBonusId) && TimeUtils.now().after(activeBonusExpirationDate)) {
            // When a stopped offer exists, the bonus moves to stopped and waits for an
            // accept-stopped deep link; otherwise it goes straight to the redeemed list and the
            // stopped fields are cleared.
            if (!TextUtils.isEmpty(stoppedOfferId)) {
                return new CrmUserAttributeOp[]{
                        new BonusActiveUserAttribute().set("").build(),
                        new BonusActiveExpirationDateUserAttribute().set(TimeUtils.create(0)).build(),
                        new BonusStoppedUserAttribute().set(activeBonusId).build()
                };
            } else {
                return new CrmUserAttributeOp[]{
                        new BonusActiveUserAttribute().set("").build(),
                        new BonusActiveExpirationDateUserAttribute().set(TimeUtils.create(0)).build(),
                        new BonusStoppedUserAttribute().set("").build(),
                        new BonusStoppedOfferUserAttribute().set("").build(),
                        new BonusRedeemedListUserAttribute().add(activeBonusId).build()
                };
            }
        }

        // Handles an available id that matches no current bonus setting by clearing the available
        // id and both offer attributes; reached only when the earlier cases returned nothing.
        if (!TextUtils.isEmpty(availableBonusId)) {
            List<TrialPeriodBonus> filter = ListUtils.filter(bonuses, new ListUtils.Predicate<TrialPeriodBonus>() {
                @Override
                public boolean apply(TrialPeriodBonus bonus) {
                    return bonus.id.equals(availableBonusId);
                }
            });
            if (filter.size() == 0) {
                return new CrmUserAttributeOp[]{
                        new BonusAvailableUserAttribute().set("").build(),
                        new BonusAvailableOfferUserAttribute().set("").build(),
                        new BonusStoppedOfferUserAttribute().set("").build()
                };
            }
        }
        return new CrmUserAttributeOp[0];
    }

    /**
     * Matches only paths with exactly three segments whose first is "trial-period", such as
     * /trial-period/abc/accept-available; the action segment is not checked here.
     */
    @SuppressWarnings("RedundantIfStatement")
    public boolean hasDeepLink(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 3 || !"trial-period".equals(segments.get(0))) {
            return false;
        }

        return true;
    }

    /**
     * Expects hasDeepLink to have returned true, since it reads segments 1 and 2 without a size
     * check. Segment 1 is the bonus id and segment 2 the action; unknown actions yield no
     * operations.
     */
    public CrmUserAttributeOp[] handleDeepLink(Uri uri) {
        List<String> segments = uri.getPathSegments();
        String settingId = segments.get(1);
        if (TextUtils.isEmpty(settingId)) {
            return new CrmUserAttributeOp[0];
        }

        String actionName = segments.get(2);
        if (actionName.equals("accept-available")) {
            return onAcceptAvailableAction(settingId);
        } else if (actionName.equals("accept-stopped")) {
            return onAcceptStoppedAction(settingId);
        } else {
            return new CrmUserAttributeOp[0];
        }
    }

    /**
     * Returns the stored Time object itself, and Time is mutable, so changes by a caller show up
     * in this instance.
     */
    public Time getExpirationDate() {
        return activeBonusExpirationDate;
    }

    /**
     * Acts only when the id equals the current available id and a bonus with that id still exists;
     * it then clears the available fields and activates the bonus with a deadline of now plus its
     * durationDays. The stopped offer id is left as set when the bonus was offered.
     */
    private CrmUserAttributeOp[] onAcceptAvailableAction(final String settingId) {
        if (!hasAttributes || !hasSettings) {
            return new CrmUserAttributeOp[0];
        }

        if (settingId.equals(availableBonusId)) {
            List<TrialPeriodBonus> filter = ListUtils.filter(bonuses, new ListUtils.Predicate<TrialPeriodBonus>() {
                @Override
                public boolean apply(TrialPeriodBonus setting) {
                    return settingId.equals(setting.id);
                }
            });
            if (filter.size() > 0) {
                TrialPeriodBonus bonus = filter.get(0);
                return new CrmUserAttributeOp[]{
                        new BonusAvailableUserAttribute().set("").build(),
                        new BonusAvailableOfferUserAttribute().set("").build(),
                        new BonusActiveUserAttribute().set(availableBonusId).build(),
                        new BonusActiveExpirationDateUserAttribute().set(TimeUtils.addDays(TimeUtils.now(), bonus.durationDays)).build()
                };
            }
        }
        return new CrmUserAttributeOp[0];
    }

    /**
     * Acts only when the id equals the current stopped id; it clears both stopped fields and
     * appends the id to the redeemed list, which ends this bonus for good.
     */
    private CrmUserAttributeOp[] onAcceptStoppedAction(String settingId) {
        if (!hasAttributes || !hasSettings) {
            return new CrmUserAttributeOp[0];
        }

        if (settingId.equals(stoppedBonusId)) {
            return new CrmUserAttributeOp[]{
                    new BonusStoppedUserAttribute().set("").build(),
                    new BonusStoppedOfferUserAttribute().set("").build(),
                    new BonusRedeemedListUserAttribute().add(stoppedBonusId).build()
            };
        } else {
            return new CrmUserAttributeOp[0];
        }
    }

    @Override
    public String toString() {
        return "TrialPeriod{" +
                "hasAttributes=" + hasAttributes +
                ", hasSettings=" + hasSettings +
                ", bonuses=" + bonuses +
                ", availableBonusId='" + availableBonusId + '\'' +
                ", activeBonusId='" + activeBonusId + '\'' +
                ", activeBonusExpirationDate=" + activeBonusExpirationDate +
                ", stoppedBonusId='" + stoppedBonusId + '\'' +
                ", stoppedOfferId='" + stoppedOfferId + '\'' +
                ", redeemedBonusIds=" + redeemedBonusIds +
                '}';
    }

    /**
     * Prints each bonus indented under the heading, then this object's own fields, and restores
     * the indent at the end.
     */
    public void dump(IndentingPrintWriter writer) {
        writer.println("TrialPeriod:");
        writer.increaseIndent();

        for (TrialPeriodBonus bonus : bonuses) {
            bonus.dump(writer);
            writer.println();
        }

        writer.printPairLn("hasAttributes", hasAttributes);
        writer.printPairLn("hasSettings", hasSettings);
        writer.printPairLn("availableBonusId", availableBonusId);
        writer.printPairLn("activeBonusId", activeBonusId);
        writer.printPairLn("activeBonusExpirationDate", activeBonusExpirationDate);
        writer.printPairLn("stoppedBonusId", stoppedBonusId);
        writer.printPairLn("stoppedOfferId", stoppedOfferId);
        writer.printPairLn("redeemedBonusIds", redeemedBonusIds);

        writer.decreaseIndent();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans travel as 1 or 0, and the Parcel constructor treats only 1 as true.
        dest.writeInt(hasAttributes ? 1 : 0);
        dest.writeInt(hasSettings ? 1 : 0);
        // Each bonus is written by TrialPeriodBonus.writeToParcel and read back through
        // TrialPeriodBonus.CREATOR in the Parcel constructor.
        dest.writeTypedList(new ArrayList<TrialPeriodBonus>(bonuses));
        ParcelUtils.writeString(dest, availableBonusId);
        ParcelUtils.writeString(dest, activeBonusId);
        // ParcelUtils write helpers pair with ParcelUtils.readString and readTime in the Parcel
        // constructor; mixing them with plain Parcel calls would shift the read order.
        ParcelUtils.writeTime(dest, activeBonusExpirationDate);
        ParcelUtils.writeString(dest, stoppedBonusId);
        ParcelUtils.writeString(dest, stoppedOfferId);
        dest.writeStringList(redeemedBonusIds);
    }

    public static final Creator<TrialPeriod> CREATOR = new ParcelableCreator();

    private static class ParcelableCreator implements Creator<TrialPeriod> {
        @Override
        public TrialPeriod createFromParcel(Parcel in) {
            return new TrialPeriod(in);
        }

        @Override
        public TrialPeriod[] newArray(int size) {
            return new TrialPeriod[size];
        }
    }

    /**
     * One bonus definition taken from a CRM user setting of type SETTING_TYPE: the id comes from
     * the setting's id, and the remaining fields come from the setting's JSON.
     */
    public static class TrialPeriodBonus implements Parcelable {
        private static final String SETTING_TYPE = "bonus_trial_period";
        private final String id;
        private final String welcomeOfferId;
        private final String goodbyeOfferId;
        private final int durationDays;

        public TrialPeriodBonus(String id, String welcomeOfferId, String goodbyeOfferId, int durationDays) {
            this.id = id;
            this.welcomeOfferId = welcomeOfferId;
            this.goodbyeOfferId = goodbyeOfferId;
            this.durationDays = durationDays;
        }

        /**
         * Reads in the same order writeToParcel writes: id, welcome offer, goodbye offer, then
         * duration.
         */
        public TrialPeriodBonus(Parcel in) {
            id = in.readString();
            welcomeOfferId = in.readString();
            goodbyeOfferId = in.readString();
            durationDays = in.readInt();
        }

        public void dump(IndentingPrintWriter writer) {
            writer.println("TrialPeriodBonus:");
            writer.increaseIndent();

            writer.printPairLn("settingId", id);
            writer.printPairLn("welcomeOfferId", welcomeOfferId);
            writer.printPairLn("goodbyeOfferId", goodbyeOfferId);
            writer.printPairLn("durationDays", durationDays);

            writer.decreaseIndent();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(welcomeOfferId);
            dest.writeString(goodbyeOfferId);
            dest.writeInt(durationDays);
        }

        public static final Creator<TrialPeriodBonus> CREATOR = new ParcelableCreator();

        private static class ParcelableCreator implements Creator<TrialPeriodBonus> {
            @Override
            public TrialPeriodBonus createFromParcel(Parcel in) {
                return new TrialPeriodBonus(in);
            }

            @Override
            public TrialPeriodBonus[] newArray(int size) {
                return new TrialPeriodBonus[size];
            }
        }

        /**
         * Filled by Gson from a setting's JSON using the SerializedName keys; settingId is then
         * overwritten through setSettingId with the setting's own id.
         */
        public static class Builder {
            public String settingId;
            @SerializedName("offer_welcome_id")
            public String welcomeOfferId;
            @SerializedName("offer_goodbye_id")
            public String goodbyeOfferId;
            @SerializedName("duration_days")
            public int durationDays;

            public Builder setSettingId(String settingId) {
                this.settingId = settingId;
                return this;
            }

            public TrialPeriodBonus build() {
                return new TrialPeriodBonus(settingId, welcomeOfferId, goodbyeOfferId, durationDays);
            }
        }
    }

    public static class Builder {
        public List<TrialPeriodBonus> bonuses;
        private boolean hasAttributes;
        private boolean hasSettings;
        private String availableBonusId;
        private String activeBonusId;
        private Time activeBonusExpirationDate;
        private String stoppedBonusId;
        private String stoppedOfferId;
        private List<String> redeemedBonusIds;

        public Builder() {
        }

        /**
         * Copies both lists into new ArrayLists so that builder changes leave the source
         * untouched; the expiration Time is shared with the source.
         */
        public Builder(TrialPeriod params) {
            this.hasAttributes = params.hasAttributes;
            this.hasSettings = params.hasSettings;
            this.bonuses = new ArrayList<>(params.bonuses);
            this.availableBonusId = params.availableBonusId;
            this.activeBonusId = params.activeBonusId;
            this.activeBonusExpirationDate = params.activeBonusExpirationDate;
            this.stoppedBonusId = params.stoppedBonusId;
            this.stoppedOfferId = params.stoppedOfferId;
            this.redeemedBonusIds = new ArrayList<>(params.redeemedBonusIds);
        }

        /**
         * Only recognised attribute names are read, and others are ignored; if a name repeats, the
         * later value wins. hasAttributes becomes true even for a null or empty array, so an
         * absence of attributes still counts as loaded.
         */
        public Builder setUserAttributes(CrmUserAttribute[] attributes) {
            if (attributes != null && attributes.length > 0) {
                for (CrmUserAttribute attribute : attributes) {
                    if ("bonus_available_id".equals(attribute.name)) {
                        availableBonusId = attribute.value.stringValue;
                    }
                    if ("bonus_active_id".equals(attribute.name)) {
                        activeBonusId = attribute.value.stringValue;
                    }
                    // A numeric date value is used first; otherwise a non-empty string is parsed,
                    // and a parse failure is logged and leaves the previous expiration unchanged.
                    if ("bonus_active_expiration_date".equals(attribute.name)) {
                        if (attribute.value.dateValue != null) {
                            activeBonusExpirationDate = TimeUtils.create(attribute.value.dateValue.longValue());
                        } else if (!TextUtils.isEmpty(attribute.value.stringValue)) {
                            try {
                                activeBonusExpirationDate = TimeUtils.create(attribute.value.stringValue);
                            } catch (TimeFormatException timeFormatException) {
                                Log.e(null, null, timeFormatException);
                            }
                        }
                    }
                    if ("bonus_stopped_id".equals(attribute.name)) {
                        stoppedBonusId = attribute.value.stringValue;
                    }
                    if ("bonus_stopped_offer_id".equals(attribute.name)) {
                        stoppedOfferId = attribute.value.stringValue;
                    }
                    // Replaces the redeemed list with a fixed-size Arrays.asList view, and an
                    // empty string keeps the previous list; Builder(TrialPeriod) copies it into an
                    // ArrayList when needed.
                    if ("bonus_redeemed_id_list".equals(attribute.name) && !TextUtils.isEmpty(attribute.value.stringValue)) {
                        redeemedBonusIds = Arrays.asList(BonusRedeemedListUserAttribute.getAsArray(attribute.value.stringValue));
                    }
                }
            }
            hasAttributes = true;
            return this;
        }

        /**
         * Keeps only settings of the bonus type, in array order, which decides which bonus
         * updateUserAttributes offers next. Bonuses are replaced only for a non-empty array; a
         * null or empty array keeps the existing ones but still marks settings as loaded.
         */
        public Builder setUserSettings(Gson gson, CrmUserSetting[] settings) {
            if (settings != null) {
                List<TrialPeriodBonus> list = new ArrayList<>(settings.length);
                if (settings.length > 0) {
                    for (CrmUserSetting setting : settings) {
                        if (setting.settings != null && !TextUtils.isEmpty(setting.type) && TrialPeriodBonus.SETTING_TYPE.equals(setting.type)) {
                            TrialPeriodBonus.Builder builder = gson.fromJson(setting.settings, TrialPeriodBonus.Builder.class);
                            list.add(builder.setSettingId(setting.id).build());
                        }
                    }
                    bonuses = list;
                }
            }
            hasSettings = true;
            return this;
        }

        /**
         * Replaces missing lists and time with empty values so that the constructor's
         * unmodifiableList calls and the expiry comparison in updateUserAttributes never receive
         * null.
         */
        public TrialPeriod build() {
            if (bonuses == null) {
                bonuses = new ArrayList<>();
            }
            if (activeBonusExpirationDate == null) {
                activeBonusExpirationDate = new Time();
            }
            if (redeemedBonusIds == null) {
                redeemedBonusIds = new ArrayList<>();
            }
            return new TrialPeriod(hasAttributes, hasSettings, bonuses, availableBonusId, activeBonusId, activeBonusExpirationDate, stoppedBonusId, stoppedOfferId, redeemedBonusIds);
        }
    }
}
