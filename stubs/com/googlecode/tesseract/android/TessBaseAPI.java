/*
 * Stand-in for the OCR library's TessBaseAPI (tess-two), whose native code loads on Android only.
 * It hands the work to Debian's tesseract command (package tesseract-ocr): the image is written as
 * a PNG with a white margin, which tesseract needs to read a word cut tight, and read from there
 * with the language data of init.
 */
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.googlecode.leptonica.android.Pix;
import com.googlecode.leptonica.android.Pixa;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TessBaseAPI {
	static final int MARGIN = 32;
	String tessdata;
	String lang;
	int pageSegMode = 3;
	Bitmap image;

	/** datapath holds the folder tessdata with lang.traineddata in it. */
	public boolean init(String datapath, String language) {
		tessdata = datapath + "tessdata";
		lang = language;
		return new File(tessdata, lang + ".traineddata").isFile();
	}

	public void setPageSegMode(int mode) {
		pageSegMode = mode;
	}

	public void setImage(Bitmap bmp) {
		image = bmp;
	}

	public void setImage(Pix pix) {
		image = pix.bitmap;
	}

	/** Lets go of the image and the language data; init must be called again before more use. */
	public void end() {
		image = null;
		tessdata = null;
	}

	public String getUTF8Text() {
		return tesseract().trim();
	}

	/** Tesseract's words (TSV rows of level 5), boxed in the image's pixels. */
	public Pixa getWords() {
		Pixa words = new Pixa();
		for (String row : tesseract("-c", "tessedit_create_tsv=1").split("\n")) {
			String[] col = row.split("\t");
			if (col.length < 12 || !col[0].equals("5") || col[11].trim().isEmpty())
				continue;
			int left = Integer.parseInt(col[6]) - MARGIN;
			int top = Integer.parseInt(col[7]) - MARGIN;
			Rect box = new Rect(left, top, left + Integer.parseInt(col[8]), top + Integer.parseInt(col[9]));
			words.add(new Pix(Bitmap.createBitmap(image, box.left, box.top, box.width(), box.height())), box);
		}
		return words;
	}

	String tesseract(String... options) {
		try {
			Bitmap page = Bitmap.createBitmap(image.getWidth() + 2 * MARGIN, image.getHeight() + 2 * MARGIN,
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(page);
			canvas.drawColor(Color.WHITE);
			canvas.drawBitmap(image, MARGIN, MARGIN, null);
			File png = File.createTempFile("ocr", ".png");
			FileOutputStream out = new FileOutputStream(png);
			page.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();

			List<String> cmd = new ArrayList<String>(Arrays.asList("tesseract", png.getPath(), "stdout",
					"--tessdata-dir", tessdata, "-l", lang, "--psm", String.valueOf(pageSegMode)));
			cmd.addAll(Arrays.asList(options));
			Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			p.waitFor();
			png.delete();
			return text;
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException("tesseract failed", e);
		}
	}
}
