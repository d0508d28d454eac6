/*
 * Resolves app storage locations and copies streams into files. External app storage is used when
 * the medium reports mounted, otherwise internal storage. Data directories come from
 * resolveBaseDir, and cache directories from getCacheSubdir. ensureDirectory creates the data
 * subdirectory, while getCacheSubdir only builds a path.
 */
package com.dravitro.smartalarm.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileUtils {

	/**
	 * Creates the file if it is missing and overwrites any old content, copying in 16 KiB chunks
	 * until read stops returning bytes. The input stream is not closed here, so the caller owns
	 * it.
	 */
	public static void copyStream(InputStream inputStream, File file) throws IOException {
		FileOutputStream fileOutputStream = null;
		try {
			file.createNewFile();
			fileOutputStream = new FileOutputStream(file);
			final byte[] buffer = new byte[16 * 1024];
			int bytesRead;
			while ((bytesRead = inputStream.read(buffer)) > 0) {
				fileOutputStream.write(buffer, 0, bytesRead);
			}
			fileOutputStream.flush();
		} finally {
			if (fileOutputStream != null) {
				fileOutputStream.close();
			}
		}
	}

	public static File ensureDirectory(final Context context, final String subdir, final String fileName) throws IOException {
		File audioDir = resolveBaseDir(context, subdir);
		// mkdirs returns false when the directory already exists, so isDirectory decides whether
		// that case is a failure.
		if (!audioDir.mkdirs() && !audioDir.isDirectory()) {
			throw new IOException("Failure create/open [" + audioDir + "]");
		}
		// Only the directory is created; the returned file is a path that may not exist yet.
		return new File(audioDir, fileName);
	}

	private static File resolveBaseDir(final Context context, final String subdir) {
		final File baseDir;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			baseDir = context.getExternalFilesDir(null);
		} else {
			baseDir = context.getFilesDir();
		}
		return new File(baseDir, subdir);
	}

    public static File getCacheSubdir(final Context context, final String subdir) {
        final File baseDir;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            baseDir = context.getExternalCacheDir();
        } else {
            baseDir = context.getCacheDir();
        }
        // A null subdir returns the cache root itself.
        return subdir != null ? new File(baseDir, subdir) : baseDir;
    }
}
