/*
 * Stand-in MailChimp client (the real one is not served), with only what the app calls. It sends
 * API 1.3 calls to the data center that ends the key ("KEY-us2"), or to the system property
 * mailchimp.endpoint where that is set.
 */
package rsg.mailchimp.api.lists;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import rsg.mailchimp.api.MailChimpApiException;

public class ListMethods {
	final String apiKey;
	final String endpoint;

	public ListMethods(String apiKey) {
		this.apiKey = apiKey;
		String dataCenter = apiKey.substring(apiKey.lastIndexOf('-') + 1);
		this.endpoint = System.getProperty("mailchimp.endpoint", "https://" + dataCenter + ".api.mailchimp.com");
	}

	public boolean listSubscribe(String id, String emailAddress) throws MailChimpApiException {
		try {
			String url = endpoint + "/1.3/?method=listSubscribe&apikey=" + URLEncoder.encode(apiKey, "UTF-8")
					+ "&id=" + URLEncoder.encode(id, "UTF-8")
					+ "&email_address=" + URLEncoder.encode(emailAddress, "UTF-8");
			String body;
			try (InputStream is = new URL(url).openStream()) {
				body = new String(is.readAllBytes(), StandardCharsets.UTF_8);
			}
			Object reply = new JSONTokener(body).nextValue();
			if (reply instanceof JSONObject)
				throw new MailChimpApiException(((JSONObject) reply).getString("error"));
			return Boolean.TRUE.equals(reply);
		} catch (IOException | JSONException e) {
			throw new MailChimpApiException(e.getMessage());
		}
	}
}
