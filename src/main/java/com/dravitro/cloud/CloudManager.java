/*
 * Runs one sync request against a cloud endpoint. Builder collects the context, endpoint, payload
 * reader and writer, and the debug flag, and from() turns them into a single process-wide
 * CloudManager. Each execute() call sends the request again. The reader supplies the outgoing
 * header and items, and the writer receives the parsed response.
 */
package com.dravitro.cloud;

import android.content.Context;

import com.dravitro.cloud.io.EngineException;
import com.dravitro.cloud.io.SyncCloudRequest;
import com.dravitro.cloud.io.SyncPayloadReader;
import com.dravitro.cloud.io.SyncPayloadWriter;
import com.dravitro.cloud.io.factories.GsonFactory;

import java.io.IOException;

public class CloudManager {

    private static CloudManager singleton = null;

    private final SyncCloudRequest request;

    private CloudManager(Context context, String endpoint, SyncPayloadReader payloadReader, SyncPayloadWriter payloadWriter, boolean debug) {
        request = new SyncCloudRequest(context, endpoint, payloadReader, payloadWriter, GsonFactory.create(), debug);
    }

    /**
     * Only the first call creates the instance, and double-checked locking keeps two threads from
     * both building one. Every later call returns that instance and ignores the builder it is
     * given.
     */
    public static CloudManager from(Builder builder) {
        if (singleton == null) {
            synchronized (CloudManager.class) {
                if (singleton == null) {
                    singleton = builder.build();
                }
            }
        }
        return singleton;
    }

    public void execute() throws IOException, EngineException {
        request.execute();
    }

    /**
     * setReader and setWriter return nothing, so they cannot be chained the way setEndpoint and
     * setDebug can.
     */
    public static class Builder {
        final private Context context;

        private String endpoint;
        private SyncPayloadReader reader;
        private SyncPayloadWriter writer;

        private boolean debug;

        public Builder(Context context) {
            this.context = context;
        }

        public void setReader(SyncPayloadReader reader) {
            this.reader = reader;
        }

        public void setWriter(SyncPayloadWriter writer) {
            this.writer = writer;
        }

        public CloudManager build() {
            return new CloudManager(context, endpoint, reader, writer, debug);
        }

        public Builder setEndpoint(String endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        public Builder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }
    }
}
