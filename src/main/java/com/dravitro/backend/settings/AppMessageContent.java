package com.dravitro.backend.settings;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravitro.backend.checkpoint.AbstractUiCheckpointEvent;
import com.dravitro.backend.ui.BackendUiCallback;

/**
 * Class that represent the content of an app message
 * The content can be of different types
 * Every type implements its own way to show itself on the UI
 *
 */
public abstract class AppMessageContent implements Parcelable {

    /**
     * interface with the json keys that a parser has to consider among other
     */
    public interface JsonKeys {

        /**
         * the key of the type of app message content
         * check {@link com.dravitro.backend.settings.AppMessageContent} for types available
         */
        String TYPE = "type";
    }

    public final String type;
    public final String id;

    public AppMessageContent(String type, String id) {
        this.type = type;
        this.id = id;
    }

    /**
     * Reads type, then id, in the same order writeToParcel writes them. Subclass parcel
     * constructors read their own fields after this.
     */
    public AppMessageContent(Parcel in) {
        type = in.readString();
        id = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(id);
    }

    /**
     * Builds the subclass chosen by the leading type string. The subclass reads its remaining
     * fields from the same parcel.
     */
    public static final Parcelable.Creator<AppMessageContent> CREATOR = new ParcelableCreator();

    /**
     * build the ui for the message content
     */
    public abstract void show(String identity, AbstractUiCheckpointEvent checkpoint,
                              BackendUiCallback.ActionListener snoozePositiveButtonListener,
                              BackendUiCallback.ActionListener snoozeNegativeButtonListener);

    private static class ParcelableCreator implements Parcelable.Creator<AppMessageContent> {

        public AppMessageContent createFromParcel(Parcel in) {
            // Type and id are read here first, so the subclass constructors that take (type, id,
            // in) must not read them again.
            final String type = in.readString();
            final String id = in.readString();

            AppMessageContent message = null;
            // A null type makes this switch throw NullPointerException. An unrecognised type
            // returns null.
            switch (type) {
                case "alert":
                    message = new AlertAppMessageContent(type, id, in);
                    break;
                case HtmlAppMessageContent.TYPE:
                    message = new HtmlAppMessageContent(type, id, in);
                    break;
            }
            return message;
        }

        public AppMessageContent[] newArray(int size) {
            return new AppMessageContent[size];
        }
    }


    /**
     * Subclasses supply build(). type and id are only set through these setters or by direct field
     * access.
     */
    public static abstract class Builder {
        public String type;
        public String id;

        public Builder setId(final String id) {
            this.id = id;
            return this;
        }

        public Builder setType(final String type) {
            this.type = type;
            return this;
        }

        public abstract AppMessageContent build();
    }
}
