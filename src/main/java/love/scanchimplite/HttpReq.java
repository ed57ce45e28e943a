package love.scanchimplite;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * GETs the URL given to execute in the background and hands the body to parseResponse on the UI
 * thread. A failed request is only printed, and parseResponse is not called.
 */
public abstract class HttpReq extends AsyncTask<String, Void, String> {

	abstract void parseResponse(String resp);

	@Override
	protected String doInBackground(String... urls) {
		try {
			InputStream is = new URL(urls[0]).openStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while ((count = is.read(buffer)) != -1)
				bos.write(buffer, 0, count);
			is.close();
			return bos.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (result != null)
			parseResponse(result);
	}
}
