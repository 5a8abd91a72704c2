/*
 * Builds the info-box text from a string resource, filling in the installed package's version
 * name; the dialog class itself adds no behaviour and passes a null context to Dialog.
 */
package wago.jumpflex.about;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import wago.jumpflex.R;

public final class AboutDialog extends Dialog {
	
	public static String getInfoMessage(Context context){
		String message = context.getResources().getString(R.string.infobox_message);
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// If the version lookup throws, the unformatted resource string read above is
			// returned.
			message = context.getResources().getString(R.string.infobox_message, info.versionName);
				
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();			
		}
		return message;
	}
	

	protected AboutDialog() {
		super(null);
	}

}
