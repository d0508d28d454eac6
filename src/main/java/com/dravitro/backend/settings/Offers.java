/*
 * Collects in-app messages and the content they display from CRM user settings, and picks which
 * message reacts to a UI checkpoint event. setUserSettings reads the same settings array twice,
 * once into contents keyed by id and once into messages. Messages later fetch their content
 * through getContent, because this class acts as their content provider. performCheckpointEvent
 * tries messages in priority order until one handles the event, and syncAppMsgFiles downloads
 * resources for "page" contents.
 */
package com.dravitro.backend.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;

import com.google.gson.Gson;
import com.dravitro.backend.checkpoint.AbstractUiCheckpointEvent;
import com.dravitro.crm.io.model.CrmUserSetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Offers implements AppMessage.AppMessageContentProvider {
    private List<AppMessage> appMessages = new ArrayList<>();
    private Map<String, AppMessageContent> appMessageContents = new HashMap<>();

    public Offers() {
        appMessageContents = new HashMap<>();
        appMessages = new ArrayList<>();
    }

    /**
     * Copies both collections into new containers, so adding or removing entries on either
     * instance leaves the other unchanged. The message and content objects themselves are shared
     * between the two.
     */
    public Offers(Offers app) {
        appMessageContents = new HashMap<>(app.appMessageContents);
        appMessages = new ArrayList<>(app.appMessages);
    }

    public Offers(Parcel in) {
        // Contents are read before messages because writeToParcel writes them in that order.
        // Swapping either side would read a list with the wrong CREATOR.
        appMessageContents = createMap(in.createTypedArrayList(AppMessageContent.CREATOR));
        appMessages = in.createTypedArrayList(AppMessage.CREATOR);
    }

    public Offers setUserSettings(CrmUserSetting[] settings) {
        // Replaces both collections outright instead of merging, so entries from an earlier call
        // disappear.
        appMessageContents = createMap(fetchAppMessageContentSettings(settings));
        appMessages = fetchAppMessageSettings(settings);
        return this;
    }

    public void syncAppMsgFiles(Context context) {
        try {
            HtmlAppMessageContent.ResourceDownloader downloader
                    = new HtmlAppMessageContent.ResourceDownloader(HtmlAppMessageContent.getRootDir(context));
            // Iterates a snapshot of the map values rather than the live view.
            List<AppMessageContent> all = new ArrayList<>(appMessageContents.values());
            for (AppMessageContent main : all) {
                if ("page".equals(main.type)) {
                    // Only "page" contents are downloaded. The cast relies on those contents
                    // having been built through HtmlAppMessageContent.Builder in
                    // fetchAppMessageContentSettings.
                    downloader.load((HtmlAppMessageContent) main);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static List<AppMessage> fetchAppMessageSettings(CrmUserSetting[] settings) {
        Gson gson = new Gson();
        List<AppMessage> appMessages = new ArrayList<>();
        for (CrmUserSetting setting : settings) {
            // Settings whose JSON is null, or that isAppMessageSettings rejects, are skipped. The
            // setting id becomes the message id.
            if (setting.settings != null && AppMessage.isAppMessageSettings(setting)) {
                String id = setting.id;
                appMessages.add(gson.fromJson(setting.settings,
                        AppMessage.Builder.class).setId(id).build());
            }
        }
        return appMessages;
    }

    public static List<AppMessageContent> fetchAppMessageContentSettings(CrmUserSetting[] settings) {
        List<AppMessageContent> contents = new ArrayList<>();
        for (CrmUserSetting setting : settings) {
            AppMessageContent.Builder contentBuilder = null;
            // Only "alert" and "page" produce a content. Any other type leaves the builder null,
            // and the setting is skipped below. The type is copied onto the content, and
            // syncAppMsgFiles later matches on it.
            switch (setting.type) {
                case "alert":
                    contentBuilder = new Gson().fromJson(setting.settings,
                            AlertAppMessageContent.Builder.class);
                    break;
                case "page":
                    contentBuilder = new Gson().fromJson(setting.settings,
                            HtmlAppMessageContent.Builder.class);
                    break;
            }
            if (contentBuilder != null) {
                contents.add(contentBuilder.setId(setting.id).setType(setting.type).build());
            }
        }
        return contents;
    }

    private Map<String, AppMessageContent> createMap(List<AppMessageContent> contents) {
        Map<String, AppMessageContent> contentMap = new HashMap<>();
        // If two contents share an id, the later one in the list replaces the earlier.
        for (AppMessageContent content : contents) {
            contentMap.put(content.id, content);
        }
        return contentMap;
    }

    public void writeToParcel(Parcel dest) {
        dest.writeTypedList(new ArrayList<>(appMessageContents.values()));
        dest.writeTypedList(new ArrayList<>(appMessages));
    }

    public boolean performCheckpointEvent(AbstractUiCheckpointEvent event) {
        Activity activity = event.getActivity();
        if (activity != null) {
            // Sorting a copy keeps the stored list in its parsed order. The seen state is loaded
            // once and shared by every message tried.
            List<AppMessage> all = new ArrayList<>(appMessages);
            Collections.sort(all, APP_MESSAGE_COMPARATOR);
            AppMessageManager manager = new AppMessageManager(activity).loadSeen();
            for (AppMessage message : all) {
                // The first message whose process returns true wins, and the rest are not tried.
                // With no activity, or when no message takes the event, the result is false.
                if (message.process(event, this, manager)) return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Offers{");
        sb.append("appMessages=").append(appMessages);
        sb.append(", appMessageContents=").append(appMessageContents);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Offers)) return false;
        Offers app = (Offers) o;
        if (!appMessageContents.equals(app.appMessageContents)) return false;
        return appMessages.equals(app.appMessages);
    }

    @Override
    public int hashCode() {
        int result = appMessages.hashCode();
        result = 31 * result + appMessageContents.hashCode();
        return result;
    }

    @Override
    public AppMessageContent getContent(String contentId) {
        // Returns null when no content has this id, since this is a plain HashMap lookup.
        return appMessageContents.get(contentId);
    }

    public List<AppMessage> getAppMessages() {
        // Returns a copy so callers cannot change the stored list.
        return new ArrayList<>(appMessages);
    }

    public static final Comparator<AppMessage> APP_MESSAGE_COMPARATOR = new AppMessage.PriorityComparator();

    public interface IconType {
        int NO_ICON = 0;
        int ALERT = 1;
        int DEFAULT = 0;
        int BETA = 100;
    }
}
