package com.dravitro.backend.settings;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.dravitro.backend.checkpoint.AbstractUiCheckpointEvent;
import com.dravitro.backend.ui.BackendUiCallback;
import com.dravitro.backend.util.IndentingPrintWriter;
import com.dravitro.crm.io.model.CrmUserSetting;

import java.util.Comparator;

/**
 * Model for the app message setting that we are getting from the backend
 */
public class AppMessage implements Parcelable {

  /**
   * <p/>
   * Example json:<br/>
   * {
   * "type": "alert_offer",
   * "checkpoint": "ad_clicked",
   * "container": "2",
   * "priority": 1,
   * "url": "http://example.com"
   * }
   */
  public interface JsonKeys {
    String TYPE = "type";
    String PRIORITY = "priority";
    String URL = "url";
    String CHECKPOINT = "checkpoint";
    String CONTENT_ID = "container";
    String PERMANENT = "permanent";
  }


  /**
   * isAppMessageSettings accepts only CrmUserSetting entries whose type is exactly this string.
   */
  public static final String TYPE = "alert_offer";
  /**
   * identifier of the app message
   */
  public final String id;
  /**
   * id of the type of the checkpoint that should be used to trigger the app message
   */
  public final String checkpointType;
  /**
   * This is the id passed to AppMessageContentProvider.getContent when the message is processed.
   */
  public final String containerId;
  /**
   * how urgent is it to process the app message
   */
  public final int priority;
  /**
   * url of the app message
   */
  public final String url;
  /**
   * whether the app message is permanent
   */
  public final boolean permanent;

  private AppMessage(final String id,
                     final String checkpointType,
                     final String containerId,
                     final int priority,
                     final String url,
                     final boolean permanent) {
    this.id = id;
    this.checkpointType = checkpointType;
    this.containerId = containerId;
    this.priority = priority;
    this.url = url;
    this.permanent = permanent;
  }

  /**
   * The read order must match writeToParcel. permanent travels as an int, and only 1 reads as
   * true.
   */
  private AppMessage(final Parcel parcel) {
    this.id = parcel.readString();
    this.checkpointType = parcel.readString();
    this.containerId = parcel.readString();
    this.priority = parcel.readInt();
    this.url = parcel.readString();
    this.permanent = parcel.readInt() == 1;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static Builder builder(final AppMessage msg) {
    return new Builder(msg);
  }

  /**
   * A null userSetting.type gives false, because equals is called on the constant.
   */
  static boolean isAppMessageSettings(final CrmUserSetting userSetting) {
    return TYPE.equals(userSetting.type);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(final Parcel dest, final int flags) {
    dest.writeString(this.id);
    dest.writeString(this.checkpointType);
    dest.writeString(this.containerId);
    dest.writeInt(this.priority);
    dest.writeString(this.url);
    dest.writeInt(this.permanent ? 1 : 0);
  }

  @Override
  public String toString() {
    return "AppMessage{" +
        "id='" + id + '\'' +
        ", checkpointType=" + checkpointType +
        ", containerId='" + containerId + '\'' +
        ", priority=" + priority +
        ", url='" + url + '\'' +
        '}';
  }

  public void dump(final IndentingPrintWriter writer) {
    writer.printPairLn("settingId", this.id);
    writer.printPairLn("checkpointTypes", this.checkpointType);
    writer.printPairLn("containerId", this.containerId);
    writer.printPair("priority", this.priority);
    writer.printPair("url", this.url);
    writer.printPair("permanent", this.permanent);
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (!(o instanceof AppMessage)) return false;

    final AppMessage that = (AppMessage) o;

    // All six fields are compared null-safely. hashCode combines the same set.
    if (permanent != that.permanent) return false;
    if (priority != that.priority) return false;
    if (checkpointType != null ? !checkpointType.equals(that.checkpointType) : that.checkpointType != null)
      return false;
    if (containerId != null ? !containerId.equals(that.containerId) : that.containerId != null)
      return false;
    if (id != null ? !id.equals(that.id) : that.id != null) return false;
    return !(url != null ? !url.equals(that.url) : that.url != null);

  }

  @Override
  public int hashCode() {
    int result = id != null ? id.hashCode() : 0;
    result = 31 * result + (checkpointType != null ? checkpointType.hashCode() : 0);
    result = 31 * result + (containerId != null ? containerId.hashCode() : 0);
    result = 31 * result + priority;
    result = 31 * result + (url != null ? url.hashCode() : 0);
    result = 31 * result + (permanent ? 1 : 0);
    return result;
  }

  /**
   * Show the app message if it matches the checkpoint and hasn't been seen yet
   *
   * @param event                current checkpoint
   * @param messageContentGetter content provider helper
   * @param msgManager           app message manager
   * @return true if app message was consumed
   */
  public boolean process(final AbstractUiCheckpointEvent event,
                         final AppMessageContentProvider messageContentGetter,
                         final AppMessageManager msgManager) {
    boolean wasConsumed = false;
    // checkpointType must be non-null because equals is called on it. A message already marked
    // seen is never shown again.
    if (checkpointType.equals(event.getType()) && !msgManager.isSeen(this)) {
      final AppMessageContent content =
          messageContentGetter.getContent(containerId);
      // When the provider has no content for containerId, nothing is shown and the method returns
      // false, so the caller may try another message.
      if (content != null) {
        final BackendUiCallback.ActionListener actionListener = new BackendUiCallback.ActionListener() {
          @Override
          public void onPerformed() {
            // Both listeners mark the message seen, so it is shown only until the user answers it.
            // Only the OK action opens url.
            msgManager.setSeen(AppMessage.this, true);
            event.getUiCallback().handleLink(url);
          }
        };
        final BackendUiCallback.ActionListener cancelListener = new BackendUiCallback.ActionListener() {
          @Override
          public void onPerformed() {
            msgManager.setSeen(AppMessage.this, true);
          }
        };

        content.show(id, event, actionListener, cancelListener);
        // The message counts as consumed once it is handed to show, regardless of how the user
        // responds.
        wasConsumed = true;
      }
    }

    return wasConsumed;
  }

  public static final Creator<AppMessage> CREATOR = new ParcelableCreator();

  /**
   * Get app message content entity
   */
  public interface AppMessageContentProvider {
    /**
     * Get content with specified id
     *
     * @param contentId the id of the app message content
     * @return the app message content of said message
     */
    AppMessageContent getContent(String contentId);
  }

  /**
   * Builder for app message
   */
  public static class Builder {
    @SerializedName("checkpoint")
    private String checkpoint;
    @SerializedName("container")
    private String containerId;
    @SerializedName("priority")
    private int priority = Integer.MAX_VALUE;
    @SerializedName("permanent")
    private int permanent = 0;
    @SerializedName("url")
    public String url;
    private String id;

    public Builder() {
    }

    public Builder(final AppMessage msg) {
      id = msg.id;
      checkpoint = msg.checkpointType;
      containerId = msg.containerId;
      priority = msg.priority;
      url = msg.url;
      permanent = msg.permanent ? 1 : 0;
    }

    public Builder setId(final String id) {
      this.id = id;
      return this;
    }

    public AppMessage build() {
      return new AppMessage(id, checkpoint, containerId, priority, url, permanent == 1);
    }
  }

  /**
   * Compares two different objects
   * We are comparing with each other only based on the priority available
   */
  static class PriorityComparator implements Comparator<AppMessage> {
    @Override
    public int compare(final AppMessage lhs, final AppMessage rhs) {
      // The order is ascending, so a lower priority value comes first.
      return lhs.priority - rhs.priority;
    }
  }

  private static class ParcelableCreator implements Creator<AppMessage> {
    @Override
    public AppMessage createFromParcel(final Parcel source) {
      return new AppMessage(source);
    }

    @Override
    public AppMessage[] newArray(final int size) {
      return new AppMessage[size];
    }
  }
}
