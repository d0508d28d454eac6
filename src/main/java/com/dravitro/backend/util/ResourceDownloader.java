package com.dravitro.backend.util;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the files of a message into a folder of its own under the load directory.
 */
public class ResourceDownloader {

    private final File rootDir;
    private File loadDir;

    public ResourceDownloader(File loadDir) {
        this.rootDir = loadDir;
        this.loadDir = loadDir;
    }

    public void setDir(String subdir) {
        loadDir = new File(rootDir, subdir);
    }

    public File getLoadDir() {
        return loadDir;
    }

    /**
     * The last path segment, which is also how the merged page refers to the file.
     */
    public String getFilename(String url) {
        return Uri.parse(url).getLastPathSegment();
    }

    /**
     * True when the file is there, either from an earlier load or downloaded now.
     */
    public boolean loadResource(String url) throws IOException {
        final File file = new File(getLoadDir(), getFilename(url));
        if (file.exists()) {
            return true;
        }
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            saveToFile(file, connection.getContentLength(), connection.getInputStream());
            return true;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Writes to a temporary file first, so a broken download never leaves a partial file under the
     * final name. An expected length of -1 means unknown.
     */
    public void saveToFile(File file, long expectedLength, InputStream in) throws IOException {
        file.getParentFile().mkdirs();
        final File temp = new File(file.getPath() + ".part");
        long written = 0;
        final OutputStream out = new FileOutputStream(temp);
        try {
            final byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                written += read;
            }
        } finally {
            out.close();
            in.close();
        }
        if ((expectedLength >= 0 && written != expectedLength) || !temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Incomplete download of " + file);
        }
    }
}
