/*
 * Source of outgoing sync data: one header, then items until readPayload returns null.
 */
package com.dravitro.cloud.io;

import com.dravitro.cloud.io.model.SyncPayloadItem;
import com.dravitro.cloud.io.model.SyncRequestHeader;

public interface SyncPayloadReader {

    SyncRequestHeader readHeader();

    SyncPayloadItem readPayload();

}
