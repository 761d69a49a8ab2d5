package cn.com.brivotia.mobileotp;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;

/**
 * Base of every screen: registers it with MyApplication, so that finishAll reaches it, and sets up
 * its action bar.
 */
public class BaseActivity extends AppCompatActivity {

	/**
	 * The screen's header, the action bar's container; null on screens without a bar.
	 */
	protected View headerLayout;

	/**
	 * Screens that show no action bar return false.
	 */
	protected boolean isActionBarEnabled() {
		return true;
	}

	protected void setTitleText(int resId) {
		setTitle(resId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!isActionBarEnabled()) {
			supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		((MyApplication) getApplication()).addActivity(this);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		headerLayout = findViewById(R.id.action_bar_container);
		// Up shows on the screens whose parent the manifest names.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && getSupportParentActivityIntent() != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}
}
