/*
 * Fetches the user's lists from the 1.3 API at the saved or default endpoint, shows their names
 * and subscribes the address from the "email" extra to the tapped list. The HttpReq request for
 * the URL hands its response text to parseResponse, which fills the parallel names and ids lists
 * and sets up the ListView. A tap uses its position as the index into both lists. In the free
 * version only position 0 can be used; any other tap shows an upgrade dialog. Subscribing runs in
 * an AsyncTask.
 */
package love.scanchimplite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rsg.mailchimp.api.MailChimpApiException;
import rsg.mailchimp.api.lists.ListMethods;

public class Main extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		final String email = getIntent().getStringExtra("email");

		final String apiKey = Persist.getString(this, Persist.API_KEY);
		String apiEndPoint = Persist.getString(this, Persist.API_ENDPOINT);
		// With no saved endpoint this fixed default is used.
		if (apiEndPoint == null) {
			apiEndPoint = "https://us2.api.mailchimp.com";
		} else {
			System.out.println("Using cached apiEndpoint:" + apiEndPoint);

		}
		String url = apiEndPoint + "/1.3/?method=lists&apikey=" + Persist.getString(this, Persist.API_KEY);

		HttpReq h = new HttpReq() {

			@Override
			void parseResponse(String resp) {
				try {
					JSONObject jo = new JSONObject(resp);
					// A response without "data" leaves the list empty, and a JSON error is only
					// printed.
					if (jo.has("data")) {
						JSONArray data = jo.getJSONArray("data");
						// names and ids are filled at the same index from each item, so one
						// position gives both the label and the list id.
						names = new ArrayList<String>();
						ids = new ArrayList<String>();
						for (int i = 0; i < data.length(); i++) {
							JSONObject jo1 = data.getJSONObject(i);
							names.add(jo1.getString("name"));
							ids.add(jo1.getString("id"));
						}
						ArrayAdapter<String> aa = new ArrayAdapter<String>(Main.this,
								android.R.layout.simple_list_item_1, names);
						ListView lv = (ListView) findViewById(R.id.list_main);
						lv.setAdapter(aa);
						lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent, View view, final int pos, long id) {
								if (Util.isFreeApp(Main.this) && pos > 0) {
									Util.genPromoDia(Main.this,
											"You can only add to first list. Please upgrade to access all lists").show();
								} else {

									final ProgressDialog pd = new ProgressDialog(Main.this);
									pd.setIndeterminate(true);
									pd.setMessage("Adding email to list");
									pd.show();
									// The request runs in the background; its error, if any, comes
									// back to the UI thread.
									new AsyncTask<Void, Void, MailChimpApiException>() {
										@Override
										protected MailChimpApiException doInBackground(Void... params) {
											try {
												// The key gets "-us2" added, so "abc" becomes
												// "abc-us2".
												ListMethods lm = new ListMethods(apiKey + "-us2");
												lm.listSubscribe(ids.get(pos), email);
												return null;
											} catch (MailChimpApiException e) {
												return e;
											}
										}

										@Override
										protected void onPostExecute(MailChimpApiException e) {
											pd.dismiss();
											// A null result means listSubscribe returned without
											// throwing.
											if (e == null) {
												Toast.makeText(Main.this, "'" + email + "' added to '" + names.get(pos) + "'", Toast.LENGTH_LONG)
														.show();
											} else {
												Toast.makeText(Main.this, e.getMessage(), Toast.LENGTH_LONG).show();
												e.printStackTrace();
											}
										}
									}.execute();
								}
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};

		h.execute(url);

	}

	/**
	 * Both are set by parseResponse and read by the click handler.
	 */
	ArrayList<String> names, ids;

}
