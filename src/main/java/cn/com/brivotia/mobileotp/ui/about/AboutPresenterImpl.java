/*
 * Holds one shared AboutPresenter instance, created on the first getInstance call and cleared by
 * destroy so the next call builds a fresh one.
 */
package cn.com.brivotia.mobileotp.ui.about;

import android.content.Context;

class AboutPresenterImpl implements AboutPresenter {

	private static AboutPresenterImpl instance;

	private AboutPresenterImpl(Context context, AboutView aboutView) {

	}

	public static AboutPresenterImpl getInstance(Context context, AboutView aboutView) {
		if (instance == null)
			instance = new AboutPresenterImpl(context, aboutView);
		return instance;
	}

	@Override
	public void destroy() {
		instance = null;
	}
}
