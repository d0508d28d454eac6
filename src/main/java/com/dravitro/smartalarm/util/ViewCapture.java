/*
 * Renders a View offscreen at a given size into an ARGB_8888 bitmap and writes it as PNG to a new
 * temporary file. captureView picks the cache root from FileUtils as the target directory, and
 * captureViewToFile does the work in any directory.
 */
package com.dravitro.smartalarm.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class ViewCapture {

	public static File captureView(View view, int width, int height, String ext) throws IOException {
		return captureViewToFile(view, width, height, ext, FileUtils.getCacheSubdir(view.getContext(), null));
	}

	public static File captureViewToFile(View view, int width, int height, String ext, File dir) throws IOException {
		Context context = view.getContext();

		File shareImageDir = dir;

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The view is laid out at exactly the bitmap size before drawing, so it fills the canvas
		// whatever its on-screen size.
		view.layout(0, 0, width, height);
		view.draw(canvas);

		// The current time in RFC 2445 form becomes the temp-file prefix. createTempFile adds a
		// unique part, so two captures made in the same second do not collide.
		String fileName = TimeFormatter.now().format2445();
		File file = File.createTempFile(fileName, ext, shareImageDir);
		OutputStream ostream = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 80, ostream);
		ostream.close();
		return file;
	}
}
