/*
 * Stand-in for the photo editor SDK's FeatherActivity (Aviary), which no registry serves. It edits
 * nothing: it saves the image of its intent's data as a JPEG at the quality given in
 * "output-quality" and returns RESULT_OK with that file's file:// URI as data.
 */
package com.aviary.android.feather;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FeatherActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			InputStream is = getContentResolver().openInputStream(getIntent().getData());
			Bitmap image = BitmapFactory.decodeStream(is);
			is.close();
			File out = new File(Environment.getExternalStorageDirectory(), "edited" + System.currentTimeMillis() + ".jpg");
			FileOutputStream fout = new FileOutputStream(out);
			image.compress(Bitmap.CompressFormat.JPEG, getIntent().getIntExtra("output-quality", 100), fout);
			fout.close();
			setResult(RESULT_OK, new Intent().setData(Uri.fromFile(out)));
		} catch (IOException e) {
			e.printStackTrace();
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
