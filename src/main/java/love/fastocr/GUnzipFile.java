package love.fastocr;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Decompresses a .gz file in the background into the same path with the last suffix removed.
 * Progress only covers 50 to 100 of the dialog's bar.
 */
public class GUnzipFile extends AsyncTask<String, Integer, String> {
	ProgressDialog pd;
	String path;

	GUnzipFile(ProgressDialog pd, String gzPath) {
		this.pd = pd;
		this.path = gzPath;
	}

	@Override
	protected String doInBackground(String... sUrl) {
		String outFile = null;
		try {
			System.out.println("GUNZIP:" + path);
			// The gzip trailer gives the uncompressed size. For example, after 1024 bytes with
			// actualLen 4096, percent is 0.25 and the bar shows 62.
			long actualLen = MUtil.getGZipLength(path);
			
			InputStream is = new FileInputStream(path);
			
			GZIPInputStream zis = new GZIPInputStream(
					new BufferedInputStream(is));

			
			byte[] buffer = new byte[1024];
			long bytesRead = 0;
			int count;
			outFile = MUtil.stripSuffix(path);
			// For Chinese the archive is named chi_sim or chi_tra, but it is always stored as
			// zho.traineddata. That is the name HomeActivity checks for, since getLang returns
			// "zho".
			if(MUtil.getLang().equals("zho"))
				outFile = MUtil.getTessPath()+"zho.traineddata"; //store always zho.traineddata for chinese
			FileOutputStream fout = new FileOutputStream(outFile);

			while ((count = zis.read(buffer)) != -1) {
				fout.write(buffer, 0, count);
				bytesRead+=count;
				float percent = (float) bytesRead / actualLen;
				publishProgress((int) (50 * percent) + 50);
			}
			fout.close();
			zis.close();
		} catch (IOException e) {
			e.printStackTrace();
			// A partly written data file would count as present, so it is removed and the next
			// start downloads again.
			if (outFile != null)
				new File(outFile).delete();
		}
		// onPostExecute still runs afterwards, deletes the .gz and closes the dialog.
		return null;

	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pd.show();
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		pd.setProgress(progress[0]);
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		new File(path).delete(); // delete the .gz file after ungzip completed
		pd.dismiss();

	}
}
