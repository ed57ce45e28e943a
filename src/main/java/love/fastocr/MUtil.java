/*
 * Static helpers shared by the screens: the tesseract data folder and language download address,
 * bitmap decoding, scaling and rotation, content URI to file path, media scanning, free-build
 * checks with an upgrade dialog, and the intent for the image editor. getGZipLength feeds
 * GUnzipFile's progress bar, and stripSuffix gives the name it writes to.
 */
package love.fastocr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import com.aviary.android.feather.FeatherActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

import rsg.mailchimp.R;

public class MUtil {
	
	public static String getTessPath(){
		// Ends with a slash, so callers append a file name directly.
		return Environment.getExternalStorageDirectory().getPath()+"/tesseract/tessdata/";
	}
	
	public static String getLang(){
		return Locale.getDefault().getISO3Language();
	}
	
	public static String getTrainUrl(){
		String url = "";
		String lang = Locale.getDefault().getISO3Language();
		// These four languages come from one host and every other language from another.
		if(lang.equals("ara") || lang.equals("heb") || lang.equals("tha") || lang.equals("hin")){
			url="https://tesseract-language-files.googlecode.com/files/"+lang+".traineddata.gz";
		}
		else{
			if(lang.equals("zho")) //chinese
				lang = getChinese(); //chinese maps to "chi_sim" or "chi_tra"
			url="https://tesseract-ocr.googlecode.com/files/"+lang+".traineddata.gz";
		}
		return url;
	}
	public static String getChinese(){
		// A CHN country picks simplified Chinese; any other country picks traditional.
		if(Locale.getDefault().getISO3Country().equals("CHN"))
			return "chi_sim";
		else
			return "chi_tra";
	}
	public static String getRealPathFromURI(Activity act,Uri contentUri) {
		String ret="";
		//file:// URIs carry the path directly, others are resolved through the DATA column
		if(!contentUri.toString().startsWith("file://")){
		        String[] proj = { MediaStore.Images.Media.DATA };
		        // Reads the DATA column of the first row of the query result.
		        Cursor cursor = act.managedQuery(contentUri, proj, null, null,null);
		        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		        cursor.moveToFirst();
		        ret= cursor.getString(column_index);
		}
	    else{
	    	ret=contentUri.toString().substring("file://".length());
	    }
	    return ret ;
	}
	public static String url2Filename(String url){
        // Without a slash, lastIndexOf gives -1, so the whole string is returned.
        return url.substring(url.lastIndexOf("/")+1);
	}
	public static Bitmap scaleBitmap(Bitmap b, int width){
		float ratio = (float)b.getWidth()/b.getHeight();
    	System.out.println("ratio:"+ratio);
    	// The cast truncates; for 800x600 with width 400, ratio is 1.333 and newHeight 300.
    	int newHeight = (int)(width / ratio); //ratio = width/height => height = width/ratio
    	System.out.println("newHeight:"+newHeight);
    	Bitmap bmpNew = Bitmap.createScaledBitmap(b,width,newHeight, false);
    	return bmpNew;
	}
	public static Bitmap decodeFile(File f,int inParamWidth){
		try {
		    //decode first without memory consuming, get the image's true size
		    BitmapFactory.Options o = new BitmapFactory.Options();
		    // This pass fills only outWidth and outHeight and returns no bitmap.
		    o.inJustDecodeBounds = true;
		    o.inPreferredConfig = Bitmap.Config.ARGB_8888;
		    BitmapFactory.decodeStream(new FileInputStream(f),null,o);
		    
		    
		    System.out.println("o.outWidth: "+o.outWidth+" inParamWidth:"+inParamWidth);
		    int scale = 1;

		    //Decode with inSampleSize
		    BitmapFactory.Options o2 = new BitmapFactory.Options();
		    // With a sample size of 1 the second pass decodes at full resolution.
		    o2.inSampleSize = scale;
		    o2.inPreferredConfig = Bitmap.Config.ARGB_8888;

		    Bitmap ret = BitmapFactory.decodeStream(new FileInputStream(f), null, o2);
		    System.out.println("ret.config:"+ret.getConfig());
		    
		    System.out.println("o2.outWidth :: o2.outHeight"+o2.outWidth +"::"+o2.outHeight);
		    //scale it now
		    float ratio = (float)o2.outWidth/o2.outHeight;
		    System.out.println("ratio:"+ratio);
	    	int newHeight = (int)(inParamWidth / ratio); //ratio = width/height => height = width/ratio
	    	System.out.println("newHeight:"+newHeight);
	    	Bitmap bmpNew = Bitmap.createScaledBitmap(ret, inParamWidth, newHeight, false);
	    	// The copy gives a mutable ARGB_8888 bitmap that a Canvas can draw on.
	    	bmpNew = bmpNew.copy(Bitmap.Config.ARGB_8888, true);
	    	return bmpNew;
	    	
		    
		} catch (FileNotFoundException e) {System.out.println(e);}
		// Reached only when the file cannot be opened.
		return null;
	}
	public static int getScreenWidth(Activity act) {
		DisplayMetrics metrics = act.getResources().getDisplayMetrics();
		int width = metrics.widthPixels;
		
		return width;
	}
	public static Uri genImgUri(){
		Uri targetUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String folderPath = Environment.getExternalStorageDirectory().toString()+"/"+"recipe";
		return targetUri.buildUpon().appendQueryParameter("bucketId", folderPath).build();
	}
	public static void mediaScanFile(Context ctx,String imgPath){
		MediaScannerConnection.scanFile(ctx, new String[] { imgPath }, null,
				new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri) {
						System.out.println("scan completed: "+path);
						
					}
				});
	}
	/**
	 * The output swaps width and height, which matches quarter-turn rotations: the image is centred
	 * on it and turned about its centre.
	 */
	public static Bitmap rotateBitmap(Bitmap inMap,int degrees){
		// For a 400-wide, 300-high input the target is 300 wide and 400 high, with rotation about
		// its centre (150, 200).
		Bitmap targetBitmap = Bitmap.createBitmap( inMap.getHeight(), inMap.getWidth(),Bitmap.Config.ARGB_8888 );
        Canvas canvas = new Canvas( targetBitmap );
        canvas.rotate(degrees, inMap.getHeight() / 2f, inMap.getWidth() / 2f);
        Matrix matrix = new Matrix();
        // For the same input the shift is (-50, 50), which moves the image centre from (200, 150)
        // to (150, 200).
        matrix.setTranslate((inMap.getHeight() - inMap.getWidth()) / 2f, (inMap.getWidth() - inMap.getHeight()) / 2f);
        canvas.drawBitmap( inMap, matrix, new Paint() );
        return targetBitmap;
	}
	public static boolean isFreeApp(Context ctx){
		// True only when the package name equals the freeversion string resource.
		return ctx.getPackageName().equals(
				ctx.getResources().getString(R.string.freeversion));
	}
	public static Dialog genPromoDia(final Context ctx,String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle("Upgrade to full version!");
		builder.setMessage(msg);
		builder.setPositiveButton("Ok!", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Opens the store details page for the package named by the paidversion resource.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+  ctx.getString(R.string.paidversion)));
				ctx.startActivity(i);
			}
		});
		return builder.create();
	}
	public static Intent getAviaryIntent(Context ctx,Uri inUri,Uri outUri)
	{
        Intent newIntent = new Intent(ctx, FeatherActivity.class);
        newIntent.setData(inUri);
        // The editor reads its key and output settings from these extras.
        newIntent.putExtra("API_KEY", "put your Aviary's key here");
        newIntent.putExtra("output-format", Bitmap.CompressFormat.JPEG.name());
        newIntent.putExtra("output-quality", 100);

 
        newIntent.putExtra("effect-enable-fast-preview", true);
        // Limits the editor to these tools.
        newIntent.putExtra("tools-list", new String[]{"CROP","ADJUST",
                                                      "SHARPNESS",
                                                      "WHITEN",
                                                      "BRIGHTNESS", 
                                                      "CONTRAST", 
                                                      "SATURATION",  
                                                      "ENHANCE", 
                                                      "COLORTEMP"
                                                      });
        return newIntent;
	}
	public static String stripSuffix(String file){
		// For example, tess.traineddata.gz gives tess.traineddata; a name without a dot throws
		// StringIndexOutOfBoundsException.
		return file.substring(0,file.lastIndexOf("."));
	}

    public static long getGZipLength(String inFile) {
        long val = 0;
        try {
            RandomAccessFile raf = new RandomAccessFile(inFile, "r");
            // The gzip standard keeps the uncompressed size modulo 2^32, little-endian, in the
            // last four bytes.
            raf.seek(raf.length() - 4);
            byte[] bytes = new byte[4];
            raf.read(bytes);
            // getInt is signed, so sizes of 2 GiB and above come back negative; on IOException, 0
            // is returned.
            val = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
                    .getInt();
            raf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return val;

    }
}
