/*
 * Sends several TrackEventCrmRequest objects to the core service in one call under the current
 * session. Each event is serialized with its own fields and timestamp inside the events array,
 * next to the batch-level timestamp.
 */
package com.dravitro.crm.io.request;

import com.dravitro.crm.io.CrmServerClient;
import com.dravitro.crm.io.response.TrackEventsBulkCrmResponse;

import java.io.IOException;
import java.util.ArrayList;

public class TrackEventsBulkCrmRequest extends CrmRequest {

    public final static String TYPE = "track_event_bulk";

    public final static int DEFAULT_BATCH_SIZE = 20;

    public final long timestamp;
    public final TrackEventCrmRequest[] events;

    public TrackEventsBulkCrmRequest(ArrayList<TrackEventCrmRequest> events, long timestamp) {
        // Copies the list into a new array of the same size, so later changes to the list do not
        // change the request; the event objects themselves are shared.
        this(events.toArray(new TrackEventCrmRequest[events.size()]), timestamp);
    }

    public TrackEventsBulkCrmRequest(TrackEventCrmRequest[] events, long timestamp) {
        this.events = events;
        this.timestamp = timestamp;
    }

    @Override
    protected void executeImpl(CrmServerClient serverClient, String sessionId, CrmRequestCallback callback) throws IOException {
        TrackEventsBulkCrmResponse response = serverClient.coreService.trackEvents(sessionId, this);

        if (response.isSuccess()) {
            if (callback != null) callback.onRequestSuccess(response);
        } else {
            if (callback != null) callback.onRequestFailure(response.statusCode, response.message);
        }
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
