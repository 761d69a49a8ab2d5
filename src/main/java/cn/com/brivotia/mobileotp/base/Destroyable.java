/*
 * Declares a single no-argument method, destroy, for implementing classes.
 */
package cn.com.brivotia.mobileotp.base;

public interface Destroyable {

	void destroy();

}
