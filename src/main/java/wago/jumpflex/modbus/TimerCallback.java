/*
 * Called by TimeoutTimer when its time runs out, with the timer that fired.
 */
package wago.jumpflex.modbus;

public interface TimerCallback
{
    void onTimeout(TimeoutTimer timer);
}
