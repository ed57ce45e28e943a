/*
 * Turns a photo or picked image into editable text. The launching intent action decides whether to
 * capture a new photo or pick an existing image. Either image goes to the activity from
 * MUtil.getAviaryIntent. The image that comes back is decoded to screen width, shown in imgCrop
 * and read by Tesseract on a background task, which stores the whole-page text and gives the word
 * boxes to the view. The edit button switches between image and text: it shows either fullText or
 * a second pass over only the words whose boxes are in the static touchedRects list, which this
 * class only reads. The email button passes the text to Main.
 */
package love.fastocr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.googlecode.leptonica.android.Pix;
import com.googlecode.leptonica.android.Pixa;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.File;
import java.util.ArrayList;

import love.scanchimplite.Main;
import love.scanchimplite.R;

public class ScanMain extends Activity {
	/**
	 * Set by photoNew before the camera starts, so the camera writes there, or taken from the
	 * picker's result data.
	 */
	static Uri holdingImage;
	/**
	 * Kept so that the edit button can decode the same image again for the selected-word pass.
	 */
	static Uri croppedImage;
	static Uri saveImage;
	/**
	 * onActivityResult tells which started activity is returning by comparing the request code
	 * with these values.
	 */
	static int REQ_PHOTO = 1;
	static int REQ_CROP = 2;
	static int REQ_CHOOSE = 3;
	static int REQ_FILE = 4;

	/**
	 * Written by recogText's background task; shown when the user switches to text with no boxes
	 * touched and the field empty.
	 */
	String fullText;
	BoxImageView imgCrop;
	EditText txtResult;
	ProgressDialog diaProgress;
	boolean isSelectAll;
	int rotateDegrees;
	/**
	 * Compared with Rect.equals against the boxes of a fresh recognition pass, so an entry only
	 * matches a word whose box has exactly the same coordinates.
	 */
	public static ArrayList<Rect> touchedRects;
	/**
	 * Holds the field's content as it was before the most recent setText call.
	 */
	String lastText;
	public static int MSG_RECROP = 1;
	public static String ACTION_PHOTO_NEW = "ACTION_PHOTO_NEW";
	public static String ACTION_CHOOSE_IMG = "ACTION_CHOOSE_IMG";
	ImageButton btnEdit;
	ImageButton btnEmail;
	ViewGroup layoutManip;
	Button btnRotateRight;

	/**
	 * The image scaled by MUtil.scaleBitmap with 60; it is shown on the edit button while the text
	 * is visible, as the way back to the image.
	 */
	Bitmap thumbnail;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		initUI();
		rotateDegrees = 0;

		// With no action or an unknown action, nothing is started and only the empty layout is
		// shown.
		String intentAction = getIntent().getAction();
		if (intentAction != null) {
			if (intentAction.equals(ACTION_PHOTO_NEW)) {
				photoNew();
			} else if (intentAction.equals(ACTION_CHOOSE_IMG)) {
				chooseImage();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("req:" + requestCode + "  res" + resultCode + " data:" + data);
		if (data != null) {
			System.out.println(" data:" + data.getData());
		}
		if (requestCode == REQ_PHOTO) {
			// On success the camera has written to holdingImage (passed as EXTRA_OUTPUT), so that
			// URI goes straight on; on cancel there is nothing to show and the activity closes.
			if (resultCode != RESULT_CANCELED) {
				Intent ai = MUtil.getAviaryIntent(this, holdingImage, null);
				startActivityForResult(ai, REQ_CROP);
			} else {
				finish();
			}
		} else if (requestCode == REQ_CHOOSE) {
			// Unlike the photo branch, a cancelled pick leaves the activity open.
			if (resultCode != RESULT_CANCELED) {
				holdingImage = data.getData();
				Intent ai = MUtil.getAviaryIntent(this, holdingImage, null);
				startActivityForResult(ai, REQ_CROP);
			}

		} else if (requestCode == REQ_CROP) {
			if (resultCode != RESULT_CANCELED) {
				// The returned URI is resolved to a file path, given to MUtil.mediaScanFile and
				// decoded to screen width before display and recognition.
				layoutManip.setVisibility(View.VISIBLE);
				System.out.println("MUtil.getScreenWidth: " + MUtil.getScreenWidth(this));
				croppedImage = data.getData();
				String imgPath = MUtil.getRealPathFromURI(this, croppedImage);
				MUtil.mediaScanFile(this, imgPath);
				Bitmap myBitmap = MUtil.decodeFile(new File(imgPath), MUtil.getScreenWidth(this));
				setImage(myBitmap);
			} else {
				finish();
			}
		}
	}

	public void setImage(Bitmap myBitmap) {
		// The progress dialog opened here is dismissed by recogText's onPostExecute once the boxes
		// arrive.
		thumbnail = MUtil.scaleBitmap(myBitmap, 60);
		imgCrop.setImageBitmap(myBitmap);
		initProgressDialog();
		recogText(myBitmap);
		System.out.println("imgCrop.width:" + imgCrop.getWidth());
		System.out.println("imgCrop.height:" + imgCrop.getHeight());
	}

	public void initUI() {
		layoutManip = (ViewGroup) findViewById(rsg.mailchimp.R.id.layout_manipulate);
		imgCrop = (BoxImageView) findViewById(rsg.mailchimp.R.id.img_crop);

		txtResult = (EditText) findViewById(rsg.mailchimp.R.id.txt_result);

		btnEmail = (ImageButton) findViewById(rsg.mailchimp.R.id.btn_email);
		btnEmail.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(ScanMain.this, Main.class);
				i.putExtra("email", txtResult.getEditableText().toString());
				startActivity(i);
			}
		});

		btnEdit = (ImageButton) findViewById(rsg.mailchimp.R.id.btn_edit);
		btnEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				System.out.println("txtResult:'" + txtResult.getEditableText() + "'");
				System.out.println(txtResult.getEditableText().getClass());
				System.out.println("touchedRects.size()" + touchedRects.size());
				// A hidden text field means the switch goes from image to text; otherwise it goes
				// back.
				if (txtResult.getVisibility() == View.GONE) {

					imgCrop.setVisibility(View.GONE);
					// With no boxes touched, fullText is only put in an empty field, so text the
					// user has edited is kept.
					if (touchedRects.size() == 0) {
						if (txtResult.getEditableText().toString().equals("")) {
							System.out.println("setting fulltext");
							setText(fullText);
						}
					} else {
						System.out.println("recogSelected");
						String imgPath = MUtil.getRealPathFromURI(ScanMain.this, croppedImage);
						// Decoded the same way as in the crop branch, so word boxes found here
						// have the same coordinates as those drawn on imgCrop.
						Bitmap myBitmap = MUtil.decodeFile(new File(imgPath), MUtil.getScreenWidth(ScanMain.this));
						recogSelectedText(myBitmap);

					}
					txtResult.setVisibility(View.VISIBLE);

					imgCrop.setVisibility(View.GONE);
					btnEdit.setImageBitmap(thumbnail);
					btnEmail.setVisibility(View.VISIBLE);
				} else {
					// Reverse switch: the edit icon returns, the text hides, the image shows and
					// email is hidden.
					btnEdit.setImageResource(rsg.mailchimp.R.drawable.edit);
					txtResult.setVisibility(View.GONE);

					imgCrop.setVisibility(View.VISIBLE);
					btnEmail.setVisibility(View.GONE);
				}
			}
		});

	}

	/**
	 * Segments the whole bitmap again, then recognizes each touched word's own image and joins the
	 * results; the text is appended on the UI thread.
	 */
	public void recogSelectedText(final Bitmap b) {
		initProgressDialog();
		AsyncTask<String, String, String> at = new AsyncTask<String, String, String>() {

			@Override
			protected String doInBackground(String... params) {
				TessBaseAPI tba = new TessBaseAPI();
				// The data path is the parent directory of MUtil.getTessPath plus a slash, for
				// example "a/b/c" gives "a/b/". Page segmentation mode 3 is fully automatic
				// segmentation.
				tba.init(new File(MUtil.getTessPath()).getParent() + "/", MUtil.getLang());
				tba.setPageSegMode(3);
				tba.setImage(b);
				String out = "";
				Pixa words = tba.getWords();
				ArrayList<Rect> boxRects = words.getBoxRects();
				// only the words whose boxes were touched are recognized again
				for (int i = 0; i < boxRects.size(); i++) {
					Rect rect = boxRects.get(i);
					// Each match adds a space and the word, so "foo" and "bar" give " foo bar",
					// trimmed to "foo bar"; with no match the result is "".
					if (touchedRects.contains(rect)) {
						Pix pix = words.getPix(i);
						tba.setImage(pix);
						out += " " + tba.getUTF8Text();
						pix.recycle();
					}
				}
				// The recognizer and the words hold native memory until they are released.
				words.recycle();
				tba.end();
				out = out.trim();
				System.out.println(out);
				return out;
			}

			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				diaProgress.dismiss();
				// Joined to the current text with a space, so an empty result still adds a
				// trailing space.
				setText(txtResult.getEditableText() + " " + result);
			}

		};
		at.execute();
	}

	/**
	 * Whole-page pass: fullText is set on the background thread and the box list is returned to
	 * the UI thread for imgCrop.
	 */
	public void recogText(final Bitmap b) {
		AsyncTask<String, String, ArrayList<Rect>> at = new AsyncTask<String, String, ArrayList<Rect>>() {

			@Override
			protected ArrayList<Rect> doInBackground(String... params) {
				TessBaseAPI tba = new TessBaseAPI();
				tba.init(new File(MUtil.getTessPath()).getParent() + "/", MUtil.getLang());
				tba.setPageSegMode(3);
				System.out.println("recog-h: " + b.getHeight() + "recog-w: " + b.getWidth());
				System.out.println("recog-bmconfig:" + b.getConfig());
				tba.setImage(b);
				Pixa words = tba.getWords();
				ArrayList<Rect> boxRects = words.getBoxRects();

				fullText = tba.getUTF8Text();
				System.out.println(tba.getUTF8Text());
				words.recycle();
				tba.end();
				return boxRects;
			}

			protected void onPostExecute(ArrayList<Rect> result) {
				imgCrop.setBoxes(result, 1);
				imgCrop.invalidate();
				diaProgress.dismiss();
				super.onPostExecute(result);
			}

		};
		at.execute();
	}

	/**
	 * Any image MIME type is accepted; the result comes back on the REQ_CHOOSE branch.
	 */
	public void chooseImage() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQ_CHOOSE);
	}

	public void chooseFile() {
		Intent intent = new Intent();
		intent.setType("file/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQ_FILE);
	}

	/**
	 * Each call creates a new dialog and replaces the field, so onPostExecute dismisses the most
	 * recently created one.
	 */
	public void initProgressDialog() {

		diaProgress = new ProgressDialog(this);
		diaProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		diaProgress.setMessage("Recognizing");
		diaProgress.show();
	}

	public void setText(String txt) {
		// The old content is saved before it is replaced.
		lastText = txtResult.getEditableText().toString();
		txtResult.setText(txt);
	}

	public void photoNew() {
		// An empty media row is inserted to get a URI for the camera to write the full-size image
		// to.
		holdingImage = getContentResolver().insert(MUtil.genImgUri(), new ContentValues());
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Bundle extras = new Bundle();
		extras.putParcelable(MediaStore.EXTRA_OUTPUT, holdingImage);
		extras.putBoolean("return-data", true);
		i.putExtras(extras);
		startActivityForResult(i, REQ_PHOTO);
	}

}
