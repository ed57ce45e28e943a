/*
 * Stores single values in one private SharedPreferences file named by PREFS. Writes use commit,
 * which saves at once, and its result is ignored. A missing key reads as false from getBool and as
 * null from getString; Main uses that null to pick its default endpoint.
 */
package love.scanchimplite;

import android.content.Context;
import android.content.SharedPreferences;

public class Persist {
	private static final String PREFS = "prefs";
	public static final String API_KEY = "API_KEY";
	public static final String API_ENDPOINT = "API_ENDPOINT";
	public static void persistBool(Context ctx,String field,boolean val){
		SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putBoolean(field, val);
		edit.commit();
	}
	public static boolean getBool(Context ctx,String field){
		SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		return sp.getBoolean(field, false);
	}
	
	public static void persistString(Context ctx,String field,String val){
		SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString(field, val);
		edit.commit();
	}
	public static String getString(Context ctx,String field){
		SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		
		return sp.getString(field, null);
	}
}
