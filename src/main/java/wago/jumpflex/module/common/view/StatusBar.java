package wago.jumpflex.module.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import wago.jumpflex.R;

/**
 * view for status bar, each used status panel
 * is added as an icon to this layout.
 */
public class StatusBar extends LinearLayout {

	/** root element of digital in panel */
	private RelativeLayout digitalInputPanel = null;

	/** root element of digital out panel */
	private RelativeLayout digitalOutPanel = null;

	/** root element of hold panel */
	private RelativeLayout holdPanel = null;

	/** root element of overrange panel */
	private RelativeLayout overrangePanel = null;

	/** root element of realay panel */
	private RelativeLayout relayPanel = null;

	/** root element of short circuit panel */
	private RelativeLayout shortCircuitPanel = null;

	/** root element of underrange panel */
	private RelativeLayout underrangePanel = null;

	/** root element of wirebreak panel */
	private RelativeLayout wireBreakPanel = null;

	/** state of overrange panel */
	private boolean overrangeActive = false;

	/** state of underrange panel */
	private boolean underrangeActive = false;

	/** state of short circuit panel */
	private boolean shortCircuitActive = false;

	/** state of wirebreak panel */
	private boolean wireBreakActive = false;

	/** bit mask of used panels */
	private int usedPanels = 0;

	/**
	 * create status bar
	 *
	 * @param context
	 *            current context
	 * @param attrs
	 *            attributes
	 */
	public StatusBar(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * create status bar
	 *
	 * @param context
	 *            current context
	 */
	public StatusBar(final Context context) {
		super(context);
	}

	/**
	 * set images for given relative layout
	 *
	 * @param p
	 *            relative layout to change images
	 * @param on
	 *            active image ressource
	 * @param off
	 *            inactive image ressource
	 */
	private void setIconImages(final RelativeLayout p, final int on,
			final int off) {
		// The status_icon layout must contain both imgOff and imgOn, or the lookup returns null
		// and setImageResource throws.
		ImageView im = (ImageView) p.findViewById(R.id.imgOff);
		im.setImageResource(off);

		im = (ImageView) p.findViewById(R.id.imgOn);
		im.setImageResource(on);
	}

	/**
	 * set active state of given panel
	 *
	 * @param p
	 *            panel to set active state
	 * @param value
	 *            true=panel ian active, false otherwise
	 */
	private void setPanelVisible(final RelativeLayout p, final boolean value) {

		// A panel stays null until setUsedPanels inflates it for its bit, so calls for unused
		// panels do nothing.
		if (p != null) {
			if (value) {
				p.findViewById(R.id.imgOn).setVisibility(VISIBLE);
				p.findViewById(R.id.imgOff).setVisibility(INVISIBLE);
			} else {
				p.findViewById(R.id.imgOn).setVisibility(INVISIBLE);
				p.findViewById(R.id.imgOff).setVisibility(VISIBLE);
			}
		}
	}

	/**
	 * set active state of digital input panel
	 *
	 * @param value
	 *            true=panel is active, false otherwise
	 */
	public void setDigitalInputStatus(final boolean value) {
		setPanelVisible(this.digitalInputPanel, value);
	}

	/**
	 * set active state of digital out panel
	 *
	 * @param value
	 *            true=panel is active, false otherwise
	 */
	public void setDigitalOutStatus(final boolean value) {
		setPanelVisible(this.digitalOutPanel, value);
	}

	/**
	 * set active state of hold panel
	 *
	 * @param value
	 *            true=panel is active, false otherwise
	 */
	public void setHoldStatus(final boolean value) {
		setPanelVisible(this.holdPanel, value);
	}

	/**
	 * set active state of overrange panel.
	 * panel will be added/removed to the view
	 * if the panel becomes active/not active
	 *
	 * @param value
	 *            true=panel is active, false otherwise
	 */
	public void setOverrangeStatus(final boolean value) {
		// Acts only on a change of state. While the panel is null the flag is left unchanged, so a
		// later call can still add the panel. Index 0 puts the most recently activated fault icon
		// first.
		if (value != this.overrangeActive) {
			if (this.overrangePanel != null) {
				this.overrangeActive = value;
				if (this.overrangeActive) {
					this.addView(this.overrangePanel, 0);
				} else {
					this.removeView(this.overrangePanel);
				}
			}
		}
	}

	/**
	 * set active state of relay panel
	 *
	 * @param value
	 *            true=panel is active, false otherwise
	 */
	public void setRelayStatus(final boolean value) {
		// A null panel means the relay bit was not set in the mask.
		if (this.relayPanel != null) {
			setPanelVisible(this.relayPanel, value);
		}
	}

	/**
	 * set active state of short circuit panel
	 * panel will be added/removed to the view
	 * if the panel becomes active/not active
	 *
	 * @param value
	 *            true=panel is active, false otherwise
	 */
	public void setShortCircuitStatus(final boolean value) {
		if (value != this.shortCircuitActive) {
			if (this.shortCircuitPanel != null) {
				this.shortCircuitActive = value;
				if (this.shortCircuitActive) {
					this.addView(this.shortCircuitPanel, 0);
				} else {
					this.removeView(this.shortCircuitPanel);
				}
			}
		}
	}

	/**
	 * set active state of underrange panel
	 * panel will be added/removed to the view
	 * if the panel becomes active/not active
	 *
	 * @param value
	 *            true=panel is active, false otherwise
	 */
	public void setUnderrangeStatus(final boolean value) {
		if (value != this.underrangeActive) {
			if (this.underrangePanel != null) {
				this.underrangeActive = value;
				if (this.underrangeActive) {
					this.addView(this.underrangePanel, 0);
				} else {
					this.removeView(this.underrangePanel);
				}
			}
		}
	}

	/**
	 * set usage of status panels.
	 *
	 * @param value
	 *            bit mask of used panels (0x01 digital out, 0x02 relay,
	 *            0x04 underrange, 0x08 overrange, 0x10 short circuit,
	 *            0x20 wire break, 0x40 hold, 0x80 digital in).
	 */
	public void setUsedPanels(final int value) {
		this.usedPanels = value;
		// Clearing first means repeated calls do not duplicate icons. Each call inflates new panel
		// instances, so no fault panel is shown or counts as active afterwards.
		this.removeAllViews();
		this.overrangeActive = false;
		this.underrangeActive = false;
		this.shortCircuitActive = false;
		this.wireBreakActive = false;

		LayoutInflater factory;
		final Context context = getContext();
		factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The order of the addView calls sets the order of the permanent icons: relay, digital
		// out, hold, digital in.
		if ((this.usedPanels & 0x02) != 0) {
			this.relayPanel = (RelativeLayout) factory.inflate(R.layout.status_icon, null);
			setIconImages(this.relayPanel, R.drawable.g_icon_relay_on_000_64px, R.drawable.g_icon_relay_off_000_64px);
			this.addView(this.relayPanel);
		}
		if ((this.usedPanels & 0x01) != 0) {
			this.digitalOutPanel = (RelativeLayout) factory.inflate(R.layout.status_icon, null);
			setIconImages(this.digitalOutPanel, R.drawable.g_icon_do_on_000_64px, R.drawable.g_icon_do_off_000_64px);
			this.addView(this.digitalOutPanel);
		}
		// The four fault panels (wire break, short circuit, overrange, underrange) are inflated
		// but not added here. Their set...Status methods add them while active and remove them
		// otherwise. That is why the same image serves for on and off.
		if ((this.usedPanels & 0x20) != 0) {
			this.wireBreakPanel = (RelativeLayout) factory.inflate(R.layout.status_icon, null);
			setIconImages(this.wireBreakPanel, R.drawable.g_icon_wire_break_000_64px, R.drawable.g_icon_wire_break_000_64px);
		}
		if ((this.usedPanels & 0x10) != 0) {
			this.shortCircuitPanel = (RelativeLayout) factory.inflate(R.layout.status_icon, null);
			setIconImages(this.shortCircuitPanel, R.drawable.g_icon_short_circuit_000_64px, R.drawable.g_icon_short_circuit_000_64px);
		}
		if ((this.usedPanels & 0x08) != 0) {
			this.overrangePanel = (RelativeLayout) factory.inflate(R.layout.status_icon, null);
			setIconImages(this.overrangePanel, R.drawable.g_icon_over_range_000_64px, R.drawable.g_icon_over_range_000_64px);
		}
		if ((this.usedPanels & 0x04) != 0) {
			this.underrangePanel = (RelativeLayout) factory.inflate(R.layout.status_icon, null);
			setIconImages(this.underrangePanel, R.drawable.g_icon_under_range_000_64px, R.drawable.g_icon_under_range_000_64px);
		}
		if ((this.usedPanels & 0x40) != 0) {
			this.holdPanel = (RelativeLayout) factory.inflate(R.layout.status_icon, null);
			setIconImages(this.holdPanel, R.drawable.g_icon_hold_on_000_64px, R.drawable.g_icon_hold_off_000_64px);
			this.addView(this.holdPanel);
		}
		if ((this.usedPanels & 0x80) != 0) {
			this.digitalInputPanel = (RelativeLayout) factory.inflate(R.layout.status_icon, null);
			setIconImages(this.digitalInputPanel, R.drawable.g_icon_di_on_000_64px, R.drawable.g_icon_di_off_000_64px);
			this.addView(this.digitalInputPanel);
		}
	}

	/**
	 * set active state of wirebreak panel
	 * panel will be added/removed to the view
	 * if the panel becomes active/not active
	 *
	 * @param value
	 *            true=panel is active, false otherwise
	 */
	public void setWireBreakStatus(final boolean value) {
		if (value != this.wireBreakActive) {
			if (this.wireBreakPanel != null) {
				this.wireBreakActive = value;
				if (this.wireBreakActive) {
					this.addView(this.wireBreakPanel, 0);
				} else {
					this.removeView(this.wireBreakPanel);
				}
			}
		}
	}
}
