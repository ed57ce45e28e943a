/*
 * A home screen with two buttons that each start ScanMain, one with the choose-image action and
 * one with the new-photo action; in the free build the gallery button shows an upgrade dialog
 * instead. On creation it looks for the trained data file for the device's ISO3 language in the
 * tesseract data folder. If that file is missing, it starts a DownloadFile task with a horizontal
 * progress dialog.
 */
package love.fastocr;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import java.io.File;
import java.util.Locale;

import rsg.mailchimp.R;

public class HomeActivity extends Activity {

	ImageButton btnChooseImage, btnPhotoNew;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		initUI();
		
		//language data download
		String lang = MUtil.getLang();
		System.out.println("language:"+Locale.getDefault().getLanguage());
		System.out.println("country:"+Locale.getDefault().getISO3Country());
		System.out.println("LANG:"+lang);
		// The name uses the ISO3 code, for example deu.traineddata; for Chinese it is
		// zho.traineddata, the name GUnzipFile writes.
		File langF = new File(MUtil.getTessPath()+lang+".traineddata");
		if(!langF.exists()){
			//download now
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage("Downloading first time only. Please wait.");
			pd.setIndeterminate(false);
			// GUnzipFile reports 50 to 100 on this scale while unpacking.
			pd.setMax(100);
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			new DownloadFile(pd,MUtil.getTrainUrl()).execute();
		}
	}
	public void initUI(){
		btnChooseImage = (ImageButton)findViewById(R.id.btn_choose);
		btnChooseImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The free check compares the package name with a string resource.
				if(MUtil.isFreeApp(HomeActivity.this))
				{
					Dialog d = MUtil.genPromoDia(HomeActivity.this,"You can select images out of your gallery if you upgrade to the full version!");
					d.show();
				}
				else{
					Intent i = new Intent(HomeActivity.this, ScanMain.class);
					i.setAction(ScanMain.ACTION_CHOOSE_IMG);
					startActivity(i);
				}
			}
		});
		
		btnPhotoNew = (ImageButton)findViewById(R.id.btn_photo_new);
		btnPhotoNew.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(HomeActivity.this, ScanMain.class);
				i.setAction(ScanMain.ACTION_PHOTO_NEW);
				startActivity(i);
			}
		});
	}
}
