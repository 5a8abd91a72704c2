/*
 * Fills the screen with the layout named by the theme's splash_layout attribute, or a default
 * layout when that attribute does not resolve. It puts vendor info text into that layout and opens
 * the activity's options menu on any touch of the splash frame.
 */
package wago.jumpflex;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import wago.jumpflex.about.AboutDialog;

public class SplashView extends FrameLayout {
	
	private final JumpflexDeviceActivity activity;
	
	private void inflateSplash() {
		
		final LayoutInflater layoutInflater = ((LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		
		final TypedValue typedValue = new TypedValue();
		final Resources.Theme theme = this.getContext().getTheme();
		
		final View splash;
		if(theme.resolveAttribute(R.attr.splash_layout, typedValue, true) == true) {
			
			// Inflating into this view attaches the layout as a child, so the findViewById calls
			// below search it.
			splash = layoutInflater.inflate(typedValue.resourceId, this);
			
		}
		else {
		
			splash = layoutInflater.inflate(R.layout.wago_jumpflex_splash, this);
		}
		
		((TextView)splash.findViewById(R.id.txtVendorInfo)).setText(AboutDialog.getInfoMessage(this.getContext()));

		((RelativeLayout)this.findViewById(R.id.frmSplash)).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				
				// Consumes every touch by opening the options menu.
				SplashView.this.activity.openOptionsMenu();
				return true;
			}
		});
	}
    
	public SplashView(final Context context) {
		
		super(context);
		this.inflateSplash();
		// Set after inflateSplash; the listener reads it only on a touch, and by then it is
		// assigned. The cast needs a JumpflexDeviceActivity context.
		this.activity = (JumpflexDeviceActivity)context;
	}
}
