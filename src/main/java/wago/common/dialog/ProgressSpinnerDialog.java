/*
 * Builds, configures and immediately shows a progress dialog whose spinner image comes from a
 * caller-supplied drawable resource. The show call comes last, after every setting is applied, and
 * the shown dialog is returned so the caller can dismiss it later.
 */
package wago.common.dialog;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressSpinnerDialog extends ProgressDialog {

	private final Context context;

	public ProgressSpinnerDialog(Context context) {
		super(context);
		this.context = context;
	}

	public static ProgressSpinnerDialog createAndShow(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable, final OnCancelListener oncancelListener,int iconResourceId) {

		ProgressSpinnerDialog result = new ProgressSpinnerDialog(context);

		result.setTitle(title);
		result.setMessage(message);
		result.setIndeterminate(indeterminate);
		result.setCancelable(cancelable);
		result.setOnCancelListener(oncancelListener);
		// Replaces the default spinner image with the given drawable resource.
		result.setIndeterminateDrawable(context.getResources().getDrawable(iconResourceId));
		result.show();

		return result;
	}

}
