/*
 * Records one numbered event, with an optional setting id and parameters, at the core service
 * under the current session. Instances are also the items sent by TrackEventsBulkCrmRequest.
 */
package com.dravitro.crm.io.request;

import com.dravitro.crm.io.CrmServerClient;
import com.dravitro.crm.io.model.CrmTrackParam;
import com.dravitro.crm.io.response.TrackEventCrmResponse;

import java.io.IOException;

public class TrackEventCrmRequest extends CrmRequest {

    public final static String TYPE = "track_event";

    public int eventId;
    public String settingId;
    public CrmTrackParam[] params;
    public long timestamp;

    public TrackEventCrmRequest() {}

    public TrackEventCrmRequest(int eventId, String settingId, CrmTrackParam[] userSettingsParams) {
        this.eventId = eventId;
        this.params = userSettingsParams;
        this.settingId = settingId;
        // Stamped when the event is created, not when it is sent, so a queued or batched event
        // keeps its own time; Gson restores it on rebuild.
        this.timestamp = System.currentTimeMillis();
    }

    @Override
    protected void executeImpl(CrmServerClient serverClient, String sessionId, CrmRequestCallback callback) throws IOException {
        TrackEventCrmResponse response = serverClient.coreService.trackEvent(sessionId, this);

        if (response.isSuccess()) {
            if(callback != null) callback.onRequestSuccess(response);
        } else {
            if (callback != null) callback.onRequestFailure(response.statusCode, response.message);
        }
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
