package com.talvato.sas.generic.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes bitmap resources, measuring them first so large images can be subsampled.
 */
public class BitmapUtil {

	private BitmapUtil() {
	}

	/**
	 * Reads only the bounds of the resource into outWidth and outHeight; no pixels are decoded.
	 */
	public static BitmapFactory.Options getBitmapDescription(Resources res, int id) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, id, options);
		return options;
	}

	/**
	 * The largest power of two that keeps both sides at least as large as requested. For example,
	 * 800x600 for 200x100 gives 4.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		while (options.outWidth / (inSampleSize * 2) >= reqWidth
				&& options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	/**
	 * Decodes the resource subsampled with the measured options, then scales it to exactly width x
	 * height.
	 */
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int id, int width, int height,
			BitmapFactory.Options options) {
		options.inSampleSize = calculateInSampleSize(options, width, height);
		options.inJustDecodeBounds = false;
		Bitmap sampled = BitmapFactory.decodeResource(res, id, options);
		if (sampled == null || (sampled.getWidth() == width && sampled.getHeight() == height)) {
			return sampled;
		}
		Bitmap scaled = Bitmap.createScaledBitmap(sampled, width, height, true);
		if (scaled != sampled) {
			sampled.recycle();
		}
		return scaled;
	}
}
