/*
 * Counts time on its own thread and notifies a TimerCallback once an armed count reaches the
 * threshold. Callers arm it with reset(), stop counting with disarm() and end the thread with
 * cancel(). onTimeout runs on this timer thread, not on the thread that called reset().
 */
package wago.jumpflex.modbus;

/**
 * Thread that counts 10 ms ticks while armed and calls the listener once the count reaches the
 * threshold. It starts itself and stays disarmed until reset().
 */
public class TimeoutTimer extends Thread {
	
	/**
	 * Compared with >=, so a threshold of 0 or 1 expires on the first armed tick.
	 */
	private int threshold = 0;
	// ticks of 10 ms since the last reset, -1 while disarmed
	private int counter = -1;
	
	private boolean running = false;
	/**
	 * Set on expiry and cleared only by reset().
	 */
	private boolean expired = false;
	
	private final TimerCallback listener;

	public TimeoutTimer(int threshold, String name, TimerCallback listener) {
		super();
		setName(name);
		this.listener = listener;
		// A plain write. A threshold changed while the timer is armed is compared on the following
		// ticks.
		setThreshold(threshold);
		running = true;
		this.start();
	}		
	
	public void cancel(){
		// The loop checks this flag once per tick, so the thread ends about one tick after
		// cancel().
		this.running = false;
	}
	
	public void setThreshold(int threshold){
		this.threshold = threshold;
	}
	
	public synchronized void reset() {
		// Restarts the count at zero even when already armed, so repeated resets keep postponing
		// the timeout.
		this.counter = 0;
		this.expired = false;
	}
	
	public void disarm(){
		this.counter = -1;	
	}
	
	public void run(){
		
		while(running){			
			try{
				synchronized( this ){
					// The wait returns after about 10 ms, so the threshold is in ticks. For
					// example, a threshold of 50 is about 500 ms.
					this.wait(10);
				}				
			} catch (InterruptedException ex){ ex.printStackTrace(); }
			
			if(this.counter>=0){
				
				// The first armed tick takes the count from 0 to 1. A threshold of 3 therefore
				// fires on the third tick, about 30 ms after reset().
				counter++;
				
				if(counter>=this.threshold){
					
					this.expired = true;
										
					if(listener!=null){						
						listener.onTimeout(this);	
						// Disarming after the callback means onTimeout fires once per reset().
						// Without a listener the counter keeps running and expired stays true.
						disarm();
					}					
				}									
			}
		}
	}

}
