/*
 * Stand-in for the leptonica library's Pixa (tess-two), whose native code loads on Android only:
 * the words that TessBaseAPI's stand-in found, each a box in the image's pixels and its image.
 */
package com.googlecode.leptonica.android;

import android.graphics.Rect;

import java.util.ArrayList;

public class Pixa {
	final ArrayList<Rect> boxes = new ArrayList<Rect>();
	final ArrayList<Pix> pixs = new ArrayList<Pix>();

	public void add(Pix pix, Rect box) {
		pixs.add(pix);
		boxes.add(box);
	}

	public ArrayList<Rect> getBoxRects() {
		return new ArrayList<Rect>(boxes);
	}

	public void recycle() {
		pixs.clear();
		boxes.clear();
	}

	public Pix getPix(int index) {
		return pixs.get(index);
	}
}
