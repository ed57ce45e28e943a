/*
 * Stand-in for the leptonica library's Pix (tess-two), whose native code loads on Android only:
 * one image, held as a Bitmap, for the TessBaseAPI stand-in beside it.
 */
package com.googlecode.leptonica.android;

import android.graphics.Bitmap;

public class Pix {
	public Bitmap bitmap;

	public Pix(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public void recycle() {
		bitmap = null;
	}
}
