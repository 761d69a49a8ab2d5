package cn.com.brivotia.mobileotp.ui.about;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.brivotia.mobileotp.BaseActivity;
import cn.com.brivotia.mobileotp.PrivacyPolicyActivity;
import cn.com.brivotia.mobileotp.R;
import cn.com.brivotia.mobileotp.UserProtocolActivity;

/**
 * Screen that shows the version label and opens the user protocol or privacy policy page from its
 * two rows.
 */
public class AboutActivity extends BaseActivity implements AboutView, View.OnClickListener {

	private AboutPresenter presenter;
	private RelativeLayout userProtocolLayout;
	private RelativeLayout privacyPolicyLayout;

	@Override
	public void onClick(View view) {
		// The row's id decides which document screen opens; clicks from other views are ignored.
		switch (view.getId()) {
		case R.id.about_activity_user_protocol_rlt:
			startActivity(new Intent(this, UserProtocolActivity.class));
			break;
		case R.id.about_activity_privacy_policy_rlt:
			startActivity(new Intent(this, PrivacyPolicyActivity.class));
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		// The presenter is a shared singleton, and onDestroy releases it so the next About screen
		// gets a new one.
		presenter = AboutPresenterImpl.getInstance(this, this);

		TextView versionNameView = findViewById(R.id.about_version_name);
		String versionNumber = "1.0.1.2";
		versionNameView.setText("V ".concat(versionNumber));

		userProtocolLayout = findViewById(R.id.about_activity_user_protocol_rlt);
		privacyPolicyLayout = findViewById(R.id.about_activity_privacy_policy_rlt);
		userProtocolLayout.setOnClickListener(this);
		privacyPolicyLayout.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		presenter.destroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up navigation rebuilds a back stack when the parent is not in this task; otherwise it
		// clears the task down to the parent.
		case android.R.id.home:
			Intent upIntent = NavUtils.getParentActivityIntent(this);
			if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
				// This activity is NOT part of this app's task, so create a new
				// task
				// when navigating up, with a synthesized back stack.
				TaskStackBuilder.create(this)
				// Add all of this activity's parents to the back stack
				.addNextIntentWithParentStack(upIntent)
				// Navigate up to the closest parent
				.startActivities();
			} else {
				// This activity is part of this app's task, so simply
				// navigate up to the logical parent activity.
				upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				NavUtils.navigateUpTo(this, upIntent);
			}
			// Returning true marks the Up event as handled.
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
