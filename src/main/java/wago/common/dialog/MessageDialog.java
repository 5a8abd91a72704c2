/*
 * A dialog with a custom title, a message and an OK button that dismisses it, centred on screen.
 * The constructor inflates the layout before setting any text, because the title and message
 * setters write into views found by that inflation.
 */
package wago.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import wago.common.WagoResources;

/**
 * Information dialog providing usage hints, with a title, a message and an OK
 * button.
 */
public class MessageDialog extends Dialog {
	/**
	 * Title and message views are looked up in initViews and stay null until it runs, so the
	 * setters depend on the constructor's call order.
	 */
	private TextView titleView;
	private TextView messageView;
	private Button okButton = null;

	public MessageDialog(final Context context, int title, int message, int dialogStyle) {
		super(context, dialogStyle);
		initViews();

		setTitle(title);
		setMessageRes(message);
	}

	private void initViews() {
		setContentView(WagoResources.LayoutRes.helpdialog);
		titleView = (TextView) findViewById(WagoResources.IdRes.txtTitle);
		messageView = (TextView) findViewById(WagoResources.IdRes.txtMessage);

		// Centre gravity with zero x and y offsets places the window exactly in the middle of the
		// screen.
		WindowManager.LayoutParams wmlp = getWindow().getAttributes();
		wmlp.gravity = Gravity.CENTER;

		wmlp.y = 0;
		wmlp.x = 0;
		getWindow().setAttributes(wmlp);

		okButton = (Button) findViewById(WagoResources.IdRes.button1);
		// The layout may lack the button, in which case the dialog has no OK button and no click
		// handling.
		if (okButton != null) {
			okButton.setText(WagoResources.StringRes.dialogs_button_ok);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MessageDialog.this.dismiss();
				}
			});
		}
	}

	public void setMessageRes(int messageId) {
		// A resource id that cannot be resolved throws, and the message is then shown empty
		// instead.
		try {
			messageView.setText(messageId);
		} catch (Exception e) {
			setMessage("");
		}
	}

	public void setMessage(String message) {
		messageView.setText(message);
	}

	public void setTitleText(String title) {
		titleView.setText(title);
	}

	/**
	 * Overrides Dialog's title handling so the text goes into the layout's own title view; an
	 * unresolvable id leaves the title empty.
	 */
	@Override
	public void setTitle(int titleId) {
		try {
			titleView.setText(titleId);
		} catch (Exception e) {
			setTitleText("");
		}
	}
}
