package cn.com.brivotia.mobileotp.about;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.view.MenuItem;
import android.widget.TextView;

import cn.com.brivotia.mobileotp.BaseActivity;
import cn.com.brivotia.mobileotp.R;

/**
 * Screen that shows the app version and handles Up navigation from the action bar.
 */
public class AboutActivity extends BaseActivity implements AboutView {

	private AboutPresenter presenter;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		setTitleRes(R.string.about);
		presenter = AboutPresenterFactory.create(this, this);

		TextView version = (TextView) findViewById(R.id.about_version_name);
		version.setText("V " + "1.0.0.11");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the presenter once the activity itself has been torn down.
		presenter.destroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent upIntent = NavUtils.getParentActivityIntent(this);
			if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
				// This activity is NOT part of this app's task, so create a new task
				TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
				stackBuilder.addNextIntentWithParentStack(upIntent);
				stackBuilder.startActivities();
			} else {
				// This activity is part of this app's task, so simply navigate up to the logical
				// parent activity.
				upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				NavUtils.navigateUpTo(this, upIntent);
			}
			// Returning true marks the Up press as handled, so the base class does not act on it
			// as well.
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
