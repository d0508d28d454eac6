/*
 * Syncs data with the cloud endpoint as newline-delimited JSON. The request body is the header
 * from the payload reader, then one item per line until the reader returns null. The response is
 * read the same way, header line first, and each parsed value goes to the payload writer. Gson
 * converts in both directions, and the user agent is the app's version name.
 */
package com.dravitro.cloud.io;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.gson.Gson;
import com.dravitro.cloud.io.model.SyncPayloadItem;
import com.dravitro.cloud.io.model.SyncRequestHeader;
import com.dravitro.cloud.io.model.SyncResponseHeader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;

public class SyncCloudRequest extends PostRequest {

    private final String endpoint;
    private final SyncPayloadReader reader;
    private final SyncPayloadWriter writer;
    private final Gson gson;

    public SyncCloudRequest(Context context, String endpoint, SyncPayloadReader reader, SyncPayloadWriter writer, Gson gson, boolean debug) {
        super(context, debug);
        this.endpoint = endpoint;
        this.reader = reader;
        this.writer = writer;
        this.gson = gson;
    }

    @Override
    protected int getOutputLength() {
        return 0;
    }

    @Override
    protected Uri buildUri() {
        // The path is appended to the endpoint as is, so the endpoint needs its trailing slash:
        // "base/" gives "base/sync_api/v1", while "base" gives "basesync_api/v1".
        return Uri.parse(endpoint + "sync_api/v1");
    }

    @Override
    protected void write(BufferedWriter bw) throws IOException {
        SyncRequestHeader header = reader.readHeader();
        gson.toJson(header, bw);
        bw.newLine();
        // A null item from the reader is the only end marker, and each item is followed by a
        // newline to keep one JSON record per line.
        SyncPayloadItem payloadItem = reader.readPayload();
        while (payloadItem != null) {
            gson.toJson(payloadItem, bw);
            bw.newLine();
            payloadItem = reader.readPayload();
        }
    }

    @Override
    protected void read(BufferedReader br) throws IOException {
        // The first response line is parsed as the header; every later line is parsed as a payload
        // item.
        String line = br.readLine();
        SyncResponseHeader responseHeader = gson.fromJson(line, SyncResponseHeader.class);
        writer.writeHeader(responseHeader);
        while (line != null) {
            line = br.readLine();
            SyncPayloadItem payloadItem = gson.fromJson(line, SyncPayloadItem.class);
            writer.writePayload(payloadItem);
        }
    }

    @Override
    protected String buildUserAgent() {
        return getAppVersionName(context);
    }

    /**
     * Returns an empty string if the package manager is null or the version lookup throws, instead
     * of letting the lookup error escape.
     */
    private static String getAppVersionName(Context context) {
        PackageManager pm = context.getPackageManager();
        String versionName = "";
        try {
            String appName = context.getPackageName();
            if (pm != null) {
                versionName = pm.getPackageInfo(appName, 0).versionName;
            }
        } catch (Exception e) {
        }
        return versionName;
    }

}
