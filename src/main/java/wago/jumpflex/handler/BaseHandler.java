/*
 * Abstract base for handlers; it only calls the default Handler constructor.
 */
package wago.jumpflex.handler;

import android.os.Handler;

abstract public class BaseHandler extends Handler {

		public BaseHandler(){
			super();
		}

}
