package love.scanchimplite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * isFreeApp reports the free build when the package name equals the freeversion string resource.
 * genPromoDia returns a dialog without showing it, so the caller must call show(). Its OK button
 * opens the market page for the paidversion package.
 */
public class Util {
	public static boolean isFreeApp(final Context ctx) {
		String freeVersion = ctx.getResources().getString(R.string.freeversion);
		return ctx.getPackageName().equals(freeVersion);
	}

	public static Dialog genPromoDia(final Context ctx, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle("Upgrade to full version!");
		builder.setMessage(msg);

		builder.setPositiveButton("Ok!", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ctx.getString(R.string.paidversion)));
				ctx.startActivity(i);
			}
		});

		return builder.create();
	}
}
