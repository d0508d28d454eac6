/*
 * Loads bitmaps from the app's packaged assets for requests whose URI uses the file scheme and
 * whose first path segment is android_asset. load strips the fixed URI prefix to get the asset
 * path. decode opens that asset twice when a bounds pass is needed, and the result is reported as
 * loaded from disk.
 */
package com.squareup.picasso;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

class AssetRequestHandler extends RequestHandler {
	private static final int assetPrefixLength = "file:///android_asset/"
			.length();

	private final AssetManager assetManager;

	public AssetRequestHandler(Context context) {
		this.assetManager = context.getAssets();
	}

	@Override
	public boolean canHandleRequest(Request data) {
		Uri uri = data.uri;
		List<String> pathSegments;
		return "file".equals(uri.getScheme())
				&& !(pathSegments = uri.getPathSegments()).isEmpty()
				&& "android_asset".equals(pathSegments.get(0));
	}

	@Override
	public RequestHandler.Result load(Request data) throws IOException {
		String path = data.uri.toString().substring(assetPrefixLength);
		Bitmap bitmap = decode(data, path);
		return new RequestHandler.Result(bitmap, Picasso.LoadedFrom.DISK);
	}

	Bitmap decode(Request data, String path) throws IOException {
		BitmapFactory.Options options = createBitmapOptions(data);
		InputStream is = null;
		// The first pass reads only the dimensions, to pick a sample size from the target width
		// and height. The stream is then closed and the asset opened again, because the first pass
		// has consumed it.
		if (requiresInJustDecodeBounds(options)) {
			try {
				is = assetManager.open(path);
				BitmapFactory.decodeStream(is, null, options);
			} finally {
				Utils.closeQuietly(is);
			}
			calculateInSampleSize(data.targetWidth, data.targetHeight, options,
					data);
		}

		try {
			is = assetManager.open(path);
			return BitmapFactory.decodeStream(is, null, options);
		} finally {
			Utils.closeQuietly(is);
		}
	}

}
