/*
 * The activity is its own click listener: onCreate binds it to the three rows after
 * setContentView, and onClick picks the next screen by the id of the tapped view. Each screen
 * opens on top of the settings screen, which stays open beneath it.
 */
package cn.com.brivotia.mobileotp.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.com.brivotia.mobileotp.BaseActivity;
import cn.com.brivotia.mobileotp.R;
import cn.com.brivotia.mobileotp.ui.about.AboutActivity;
import cn.com.brivotia.mobileotp.ui.manage.ManageActivity;
import cn.com.brivotia.mobileotp.ui.pwdmanage.PwdManageActivity;

/**
 * Settings screen, opened from the main screen's gear: one row each for account management,
 * password management and about.
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener {

	@Override
	public void onClick(View view) {
		// Only the three ids bound in onCreate reach this switch; any other id falls to default
		// and does nothing.
		switch (view.getId()) {
		case R.id.settings_activity_account_manage_rlt:
			startActivity(new Intent(this, ManageActivity.class));
			break;
		case R.id.settings_activity_password_manage_rlt:
			startActivity(new Intent(this, PwdManageActivity.class));
			break;
		case R.id.settings_activity_about_rlt:
			startActivity(new Intent(this, AboutActivity.class));
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		// These lookups need setContentView to have run first, or findViewById finds no row to
		// bind.
		findViewById(R.id.settings_activity_account_manage_rlt).setOnClickListener(this);
		findViewById(R.id.settings_activity_password_manage_rlt).setOnClickListener(this);
		findViewById(R.id.settings_activity_about_rlt).setOnClickListener(this);
	}
}
