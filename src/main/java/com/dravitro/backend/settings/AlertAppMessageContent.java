/*
 * Alert-style app message content. Gson fills Builder from the keys icon_type, title, content,
 * ok_title and cancel_title, and build() produces an immutable instance. show() bundles these
 * fields with the message id and two listeners into an AlertAppMsgBundle and gives it to the
 * event's UI callback. In AppMessage.process, both listeners mark the message seen, and the ok
 * listener also opens its link. In a Parcel the base fields come first, then title, message, ok
 * text, cancel text and icon type; every reader follows that order.
 */
package com.dravitro.backend.settings;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.dravitro.backend.checkpoint.AbstractUiCheckpointEvent;
import com.dravitro.backend.ui.BackendUiCallback;

public class AlertAppMessageContent extends AppMessageContent {

  @SuppressWarnings("WeakerAccess")
  public static final String TYPE = "alert";

  public final String title;
  public final String message;
  public final String okBtnText;
  public final String cancelBtnText;
  public final int iconType;

  /**
   * Reached only through Builder.build, since it is private.
   */
  @SuppressWarnings("unused")
  private AlertAppMessageContent(final String type, final String id,
                                 final String title,
                                 final String message,
                                 final String okBtnText,
                                 final String cancelBtnText,
                                 final int iconType) {
    super(type, id);
    this.title = title;
    this.message = message;
    this.okBtnText = okBtnText;
    this.cancelBtnText = cancelBtnText;
    this.iconType = iconType;
  }

  /**
   * Used by CREATOR. The base fields are read first through super(parcel), then the five alert
   * fields in the order writeToParcel wrote them.
   */
  private AlertAppMessageContent(final Parcel parcel) {
    super(parcel);
    this.title = parcel.readString();
    this.message = parcel.readString();
    this.okBtnText = parcel.readString();
    this.cancelBtnText = parcel.readString();
    this.iconType = parcel.readInt();
  }

  /**
   * For a caller that has already read the type and id: the parcel must sit at the start of title,
   * and this reads only the five remaining fields.
   */
  public AlertAppMessageContent(final String type, final String id, final Parcel parcel) {
    super(type, id);
    this.title = parcel.readString();
    this.message = parcel.readString();
    this.okBtnText = parcel.readString();
    this.cancelBtnText = parcel.readString();
    this.iconType = parcel.readInt();
  }

  @Override
  public void show(final String appMessageId, final AbstractUiCheckpointEvent event,
                   final BackendUiCallback.ActionListener actionListener,
                   final BackendUiCallback.ActionListener cancelListener) {
    // The ok and cancel listeners pass through untouched, so the caller decides what each button
    // does.
    final BackendUiCallback.AlertAppMsgBundle msgBundle =
        new BackendUiCallback.AlertAppMsgBundle(appMessageId, iconType, title, message, okBtnText,
            cancelBtnText, actionListener, cancelListener);

    event.getUiCallback().showAppMsg(msgBundle);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(final Parcel dest, final int flags) {
    super.writeToParcel(dest, flags);
    dest.writeString(this.title);
    dest.writeString(this.message);
    dest.writeString(this.okBtnText);
    dest.writeString(this.cancelBtnText);
    dest.writeInt(this.iconType);
  }

  @Override
  public String toString() {
    // The output is labelled AppMessageContent and does not include the type.
    return "AppMessageContent{" +
        "id='" + id + '\'' +
        ", title='" + title + '\'' +
        ", message='" + message + '\'' +
        ", okBtnText='" + okBtnText + '\'' +
        ", cancelBtnText='" + cancelBtnText + '\'' +
        ", iconType=" + iconType +
        '}';
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (!(o instanceof AlertAppMessageContent)) return false;

    final AlertAppMessageContent that = (AlertAppMessageContent) o;

    // Equality covers the id and the five alert fields; the type passed to super is not compared.
    if (iconType != that.iconType) return false;
    if (cancelBtnText != null ? !cancelBtnText.equals(that.cancelBtnText) : that.cancelBtnText != null)
      return false;
    // The id is dereferenced without a null check, so both equals and hashCode need a non-null id.
    if (!id.equals(that.id)) return false;
    if (message != null ? !message.equals(that.message) : that.message != null) return false;
    if (okBtnText != null ? !okBtnText.equals(that.okBtnText) : that.okBtnText != null)
      return false;
    return !(title != null ? !title.equals(that.title) : that.title != null);

  }

  @Override
  public int hashCode() {
    // Hashes the same fields that equals compares, so equal objects get equal hashes; null strings
    // add 0.
    int result = id.hashCode();
    result = 31 * result + (title != null ? title.hashCode() : 0);
    result = 31 * result + (message != null ? message.hashCode() : 0);
    result = 31 * result + (okBtnText != null ? okBtnText.hashCode() : 0);
    result = 31 * result + (cancelBtnText != null ? cancelBtnText.hashCode() : 0);
    result = 31 * result + iconType;
    return result;
  }

  private static class ParcelableCreator implements Creator<AlertAppMessageContent> {
    @Override
    public AlertAppMessageContent createFromParcel(final Parcel source) {
      return new AlertAppMessageContent(source);
    }

    @Override
    public AlertAppMessageContent[] newArray(final int size) {
      return new AlertAppMessageContent[size];
    }
  }

  public static final Creator<AlertAppMessageContent> CREATOR = new ParcelableCreator();

  /**
   * The type and id used by build() come from the base Builder.
   */
  public static class Builder extends AppMessageContent.Builder {
    @SerializedName("icon_type")
    public int iconType;
    @SerializedName("title")
    public String title;
    /**
     * The JSON key "content" fills message; the button texts come from ok_title and cancel_title.
     */
    @SerializedName("content")
    public String message;
    @SerializedName("ok_title")
    public String okBtnText;
    @SerializedName("cancel_title")
    public String cancelBtnText;

    @Override
    public AlertAppMessageContent build() {
      return new AlertAppMessageContent(type, id, title, message, okBtnText,
          cancelBtnText, iconType);
    }
  }
}
