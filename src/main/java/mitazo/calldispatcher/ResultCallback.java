/*
 * Single-method callback through which a result of any type is handed back.
 */
package mitazo.calldispatcher;

public interface ResultCallback {
	void deliver(Object result);
}
