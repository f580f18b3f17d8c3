/*
 * Wraps an Android Bitmap as an ImageInfo whose type is always 1 and whose sample size defaults to
 * 1.
 */
package app.image;

import android.graphics.Bitmap;

public class BitmapItem extends ImageInfo {
	private Bitmap bitmap;

	public BitmapItem() {
		this(null);
	}
	
	public BitmapItem(Bitmap bitmap) {
		this(bitmap, 1);
	}

	public BitmapItem(Bitmap bitmap, int sampleSize) {
		this.type = 1;
		this.bitmap = bitmap;
		this.sampleSize = sampleSize;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

}
