package wago.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import wago.common.WagoResources;

/**
 * A status dialog with an icon, a title, a message and up to two buttons.
 * Three different views are provided: Status dialog without additional
 * buttons and status dialog with one button and with two buttons.
 */
public class StatusDialog extends Dialog {
	/**
	 * Status type of the dialog. Currently every type shows the information
	 * icon in the top-left corner.
	 */
	public enum StatusType {
		TYPE_INFORMATION, TYPE_WARNING, TYPE_ERROR, TYPE_DONE
	}

	private LinearLayout backgroundPanel;
	private LinearLayout customView;
	private TextView titleView;
	private TextView messageView;
	private ImageView iconView;

	private StatusType type = StatusType.TYPE_WARNING;
	private Button positiveButton = null;
	private Button negativeButton = null;

	/**
	 * Raised by showTimed and lowered on detach, so the timer thread skips dismiss() for a dialog
	 * that has already left the window.
	 */
	private boolean autoDismissPending = false;

	/**
	 * Create a new status dialog. It supports 2 buttons, but does not require
	 * to use all buttons. If only one or no button is provided, the
	 * corresponding layout is selected automatically.
	 * 
	 * @param context
	 *            parent activity
	 * @param title
	 *            resource id for dialog title
	 * @param message
	 *            resource id for dialog message
	 * @param t
	 *            type of status dialog
	 * @param positiveButton
	 *            resource id of positive button. leave 0 to hide the positive
	 *            button
	 * @param negativeButton
	 *            resource id of negative button. leave 0 to hide the negative
	 *            button.
	 * @param dialogStyle
	 *            theme resource id of the dialog
	 */
	private StatusDialog(Context context, int title, int message, StatusType t, int positiveButton, int negativeButton, int dialogStyle) {
		super(context, dialogStyle);

		// setupButtons picks the layout and looks up all views, so it must run before setType,
		// setTitle and setMessageRes, which write into those views.
		setupButtons(positiveButton, negativeButton);
		setType(t);
		setTitle(title);
		setMessageRes(message);
	}

	public static StatusDialog create(Context context, int title, int message, StatusType t) {
		return create(context, title, message, t, 0, 0);
	}

	public static StatusDialog create(Context context, int title, int message, StatusType t, int positiveButton) {
		return create(context, title, message, t, positiveButton, 0);
	}

	public static StatusDialog create(Context context, int title, int message, StatusType t, int positiveButton, int negativeButton) {
		// Uses Wago_Dialog unless the caller's theme defines the dialogStyle attribute, in which
		// case that resource wins.
		int theme = WagoResources.StyleRes.Wago_Dialog;
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(WagoResources.AttrRes.dialogStyle, value, true)) {
			theme = value.resourceId;
		}

		return new StatusDialog(context, title, message, t, positiveButton, negativeButton, theme);
	}

	public static StatusDialog create(Context context, int title, String message, StatusType t) {
		// Message id 0 makes setMessageRes fall back to an empty message, which setMessage then
		// replaces with the given string.
		StatusDialog dialog = create(context, title, 0, t, 0, 0);
		dialog.setMessage(message);
		return dialog;
	}

	public static StatusDialog create(Context context, int title, String message, StatusType t, int positiveButton) {
		StatusDialog dialog = create(context, title, 0, t, positiveButton, 0);
		dialog.setMessage(message);
		return dialog;
	}

	public static StatusDialog create(Context context, int title, String message, StatusType t, int positiveButton, int negativeButton) {
		StatusDialog dialog = create(context, title, 0, t, positiveButton, negativeButton);
		dialog.setMessage(message);
		return dialog;
	}

	private void setupButtons(int positiveButton, int negativeButton) {
		// Both ids non-zero selects two buttons, both zero selects none, and exactly one non-zero
		// selects the one-button layout.
		if (positiveButton != 0 && negativeButton != 0) {
			// Use the Two-Button layout
			setContentView(wago.common.WagoResources.LayoutRes.dialog_two_button);
		} else if (positiveButton == 0 && negativeButton == 0) {
			// Use the empty layout
			setContentView(wago.common.WagoResources.LayoutRes.dialog_no_button);
		} else {
			// Use the One-Button layout
			setContentView(wago.common.WagoResources.LayoutRes.dialog_one_button);
		}
		backgroundPanel = (LinearLayout) findViewById(WagoResources.IdRes.backgroundpanel);
		titleView = (TextView) findViewById(WagoResources.IdRes.txtTitle);
		messageView = (TextView) findViewById(WagoResources.IdRes.txtMessage);
		iconView = (ImageView) findViewById(WagoResources.IdRes.icon);
		customView = (LinearLayout) findViewById(WagoResources.IdRes.customview);
		// Shows the default icon right away; the constructor applies the requested type
		// afterwards.
		setType(StatusType.TYPE_WARNING);

		WindowManager.LayoutParams wmlp = getWindow().getAttributes();
		wmlp.gravity = Gravity.CENTER;

		wmlp.y = 0;
		wmlp.x = 0;
		getWindow().setAttributes(wmlp);

		// Labels are applied by view id: button1 takes positiveButton and button2 takes
		// negativeButton. A lone negative id therefore shows only if the chosen layout has
		// button2. A zero id keeps the layout's own label.
		this.positiveButton = (Button) findViewById(WagoResources.IdRes.button1);
		if (null != this.positiveButton) {
			if (positiveButton != 0) {
				this.positiveButton.setText(positiveButton);
			}
			this.positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(android.view.View v) {
					StatusDialog.this.dismiss();
				}
			});
		}

		this.negativeButton = (Button) findViewById(WagoResources.IdRes.button2);
		if (null != this.negativeButton) {
			if (negativeButton != 0) {
				this.negativeButton.setText(negativeButton);
			}
			this.negativeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(android.view.View v) {
					StatusDialog.this.dismiss();
				}
			});
		}
	}

	/**
	 * Set the dialog status type to select the icon shown in the top-left
	 * corner.
	 * 
	 * @param t
	 *            status type
	 */
	private void setType(StatusType t) {
		this.type = t;
		// Every type reaches default, so all of them show the information icon.
		switch (this.type) {
		default:
			iconView.setImageResource(WagoResources.DrawableRes.g_icon_info_000_64px);
			break;
		}
	}

	/**
	 * Set the message displayed in the dialog from a resource identifier.
	 * 
	 * @param messageId
	 *            resource id of the message
	 */
	public void setMessageRes(int messageId) {
		try {
			// An invalid or zero id makes setText throw, and the message is blanked instead.
			messageView.setText(messageId);
		} catch (Exception e) {
			setMessage(""); //$NON-NLS-1$
		}
	}

	/**
	 * Add an overriding onClicklistener for the positive Button
	 * 
	 * @param listener
	 *            Useful to override the default behavior when the button is
	 *            clicked.
	 */
	public void setPositiveListener(View.OnClickListener listener) {
		// A null listener is ignored and the dismiss-on-click default stays. A replacing listener
		// no longer dismisses unless it calls dismiss() itself.
		if (this.positiveButton != null && listener != null) {
			this.positiveButton.setOnClickListener(listener);
		}
	}

	/**
	 * Adds a custom view to the dialog.
	 * 
	 * @param view
	 *            custom view
	 */
	public void setCustomView(View view) {
		// Replaces any earlier custom content. If the layout has no customview, the call does
		// nothing.
		if (this.customView != null) {
			while (this.customView.getChildCount() > 0) {
				this.customView.removeViewAt(0);
			}
			this.customView.addView(view);
		}
	}

	/**
	 * Set the message displayed in the dialog from a string.
	 * 
	 * @param message
	 *            message string
	 */
	public void setMessage(String message) {
		messageView.setText(message);
	}

	/**
	 * Shows the dialog like the standard show() method, but closes it after the
	 * specified amount of seconds.
	 * 
	 * @param seconds
	 *            seconds until the dialog is dismissed
	 */
	public void showTimed(final int seconds) {
		// Raised before the timer starts; onDetachedFromWindow lowers it so a dialog closed early
		// is not dismissed again.
		this.autoDismissPending = true;
		super.show();
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					// wait() needs the monitor of the thread object and acts here as a timed
					// sleep. For example, seconds = 5 waits 5000 ms.
					synchronized (this) {
						this.wait(seconds * 1000);
						if (StatusDialog.this.autoDismissPending) {
							// Called from the background thread; Dialog.dismiss() hands the work
							// to the dialog's own thread.
							StatusDialog.this.dismiss();
						}
					}
				} catch (Exception e) {
					// An interrupted wait lands here, and the dialog then stays open.
					e.printStackTrace();
				}
			}
		};

		t.start();
	}

	/**
	 * Add an overriding onClicklistener for the negative Button
	 * 
	 * @param listener
	 *            Useful to override the default behavior when the button is
	 *            clicked.
	 */
	public void setNegativeListener(View.OnClickListener listener) {
		// Same rules as setPositiveListener: null is ignored, and a replacing listener must
		// dismiss itself.
		if (this.negativeButton != null && listener != null) {
			this.negativeButton.setOnClickListener(listener);
		}
	}

	/**
	 * Set the title of the dialog from a string.
	 * 
	 * @param title
	 *            title string
	 */

	public void setTitleText(String title) {
		titleView.setText(title);
	}

	/**
	 * Runs however the window goes away: by a button, by dismiss() or by the timer.
	 */
	@Override
	public void onDetachedFromWindow() {
		// Cancel a pending auto-dismiss
		this.autoDismissPending = false;
		super.onDetachedFromWindow();
	}

	@Override
	public void setTitle(int titleId) {
		// Writes into the layout's title view; an invalid id leaves the title empty.
		try {
			titleView.setText(titleId);
		} catch (Exception e) {
			setTitleText(""); //$NON-NLS-1$
		}
	}
}
