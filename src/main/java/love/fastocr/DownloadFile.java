package love.fastocr;

import android.app.ProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads a file in the background into getTessPath under the last segment of its URL, then
 * hands it to GUnzipFile. It shares GUnzipFile's dialog handling and its .gz path; progress only
 * covers 0 to 50 of the dialog's bar. The system property tessdata.mirror names a host that serves
 * the same paths instead of the URL's own.
 */
public class DownloadFile extends GUnzipFile {
	String url;

	DownloadFile(ProgressDialog pd, String url) {
		super(pd, MUtil.getTessPath() + MUtil.url2Filename(url));
		this.url = url;
	}

	@Override
	protected String doInBackground(String... sUrl) {
		try {
			String mirror = System.getProperty("tessdata.mirror");
			URL u = new URL(url);
			if (mirror != null)
				u = new URL(mirror + u.getPath());
			System.out.println("DOWNLOAD:" + u + " -> " + path);
			URLConnection conn = u.openConnection();
			InputStream is = conn.getInputStream();
			long fileLen = conn.getContentLength();
			new File(path).getParentFile().mkdirs();
			FileOutputStream fout = new FileOutputStream(path);

			byte[] buffer = new byte[1024];
			long bytesRead = 0;
			int count;
			while ((count = is.read(buffer)) != -1) {
				fout.write(buffer, 0, count);
				bytesRead += count;
				publishProgress((int) (50 * bytesRead / fileLen));
			}
			fout.close();
			is.close();
			return path;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A failed download is printed, and null tells onPostExecute to clean up.
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		if (result != null)
			new GUnzipFile(pd, result).execute();
		else
			super.onPostExecute(result); // deletes the partial file and closes the dialog
	}
}
