package com.dravitro.smartalarm.util;

import android.content.Context;

import java.io.File;

public final class StorageUtils {

    /**
     * Free bytes on the volume where downloads are stored (see FileUtils.ensureDirectory).
     */
    public static long getFreeSpace(Context context) {
        File dir = FileUtils.getCacheSubdir(context, null);
        return dir == null ? 0 : dir.getUsableSpace();
    }
}
