/*
 * Receives the parsed sync response: the header once, then each payload item in the order it was
 * read.
 */
package com.dravitro.cloud.io;

import com.dravitro.cloud.io.model.SyncPayloadItem;
import com.dravitro.cloud.io.model.SyncResponseHeader;

public interface SyncPayloadWriter {

    void writeHeader(SyncResponseHeader header);

    void writePayload(SyncPayloadItem payloadItem);

}
