/*
 * Read-only image metadata whose type, sample size and density subclasses assign directly.
 */
package app.image;

public class ImageInfo {

	protected int type;
	protected int sampleSize;
	protected int density;

	public int getDensity() {
		return density;
	}

	public int getSampleSize() {
		return sampleSize;
	}

	public int getType() {
		return type;
	}

}
