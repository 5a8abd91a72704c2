package wago.jumpflex.module.common.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import wago.jumpflex.R;

/**
 * This class represents an online status view
 * showing if the app is correctly connected to its device
 * 
 */
public class OnlineStatusView extends ImageView {
    /**
     * Static nested so the handler holds its owner only through the explicit field. The
     * no-argument Handler binds to the looper of the thread that constructs the view, so
     * updateIcon runs on that thread.
     */
    private final static class OnlineStatusHandler extends Handler {

	private final OnlineStatusView owner;

	/**
	 * constructor
	 * 
	 * @param owner
	 *            online status view that owns this handler
	 */
	protected OnlineStatusHandler(final OnlineStatusView owner) {
	    super();
	    this.owner = owner;
	}

	@Override
	public void handleMessage(final Message msg) {
	    this.owner.updateIcon();
	}
    }

    /**
     * This thread sends the target handler a message after each
     * interval
     * 
     */
    private class OnlineStatusTimer extends Thread {

	private final int interval;

	private volatile boolean running;

	private final Handler target;

	/**
	 * create OnlineStatusTimer
	 * 
	 * @param refreshIntervall
	 *            intervall time
	 * @param target
	 *            target Handler to execute on any event
	 */
	private OnlineStatusTimer(final int refreshIntervall,
		final Handler target) {
	    super();
	    this.setName("OnlineStatusTimer");
	    this.interval = refreshIntervall;
	    this.target = target;
	    this.running = true;
	    this.start();

	}

	/**
	 * stops timer
	 */
	protected void halt() {
	    // The loop finishes its current sleep and still sends one more message before it exits.
	    this.running = false;
	}

	@Override
	public void run() {

	    while (this.running) {
		try {
		    // An interrupt is only logged and does not end the loop; only halt stops it.
		    sleep(this.interval);
		} catch (final InterruptedException e) {
		    e.printStackTrace();
		}
		// Each tick goes through the handler rather than touching the view here, because views may
		// only be changed on their UI thread.
		this.target.sendEmptyMessage(0);
	    }
	}
    }
    private static Handler refreshHandler;

    /**
     * timer that drives the status icon animation
     */
    private static OnlineStatusTimer timer = null;
    private int frameIndex = 0;
    private boolean online = false;

    /**
     * Constructor
     * 
     * @param context
     *            current context
     */
    public OnlineStatusView(final Context context) {
	this(context, null);
    }

    /**
     * Constructor
     * 
     * @param context
     *            current context
     * @param attrs
     *            attributes
     */
    public OnlineStatusView(final Context context, final AttributeSet attrs) {
	this(context, attrs, 0);
    }

    /**
     * Constructor
     * 
     * @param context
     *            current context
     * @param attrs
     *            attributes
     * @param defStyle
     *            style definition
     */
    public OnlineStatusView(final Context context, final AttributeSet attrs,
	    final int defStyle) {
	super(context, attrs, defStyle);
	refreshHandler = new OnlineStatusHandler(this);
	updateIcon();
	// Timer and handler are static, so all instances share one: a newly constructed view halts the
	// previous view's timer.
	if (timer != null) {
	    timer.halt();
	}
	// A tick every 200 ms, so one pass through frames 1, 2 and 3 takes 600 ms.
	timer = new OnlineStatusTimer(200, refreshHandler);
    }

    /**
     * While offline the offline icon stays. While online the icons run offline, status1, status2,
     * status3, then status1, status2, status3 again.
     */
    private void updateIcon() {
	switch (frameIndex) {
	case 0:
	    this.setImageDrawable(getContext().getResources().getDrawable(
		    R.drawable.g_icon_headline_offline_000_50px_weiss));
	    if (isOnline()) {
		frameIndex++;
	    }
	    break;
	case 1:
	    this.setImageDrawable(getContext().getResources().getDrawable(
		    R.drawable.g_icon_status1_000_50px_weiss));
	    if (isOnline()) {
		frameIndex++;
	    }
	    break;
	case 2:
	    this.setImageDrawable(getContext().getResources().getDrawable(
		    R.drawable.g_icon_status2_000_50px_weiss));
	    if (isOnline()) {
		frameIndex++;
	    }
	    break;
	default:
	    this.setImageDrawable(getContext().getResources().getDrawable(
		    R.drawable.g_icon_status3_000_50px_weiss));
	    frameIndex = 1;
	    break;
	}
    }

    /**
     * 
     * @return if app is connected to device
     */
    public boolean isOnline() {
	return online;
    }

    public void stopTimer() {
	timer.halt();
    }

    /**
     * @param online
     *            set if app is online or not
     */
    public void setOnline(boolean online) {
	this.online = online;
	// Every call restarts from the offline icon, even if the state is unchanged.
	this.frameIndex = 0;
	updateIcon();
    }

}
