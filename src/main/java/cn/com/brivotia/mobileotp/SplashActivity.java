/*
 * Entry splash screen that first checks the stored consent flag and, if it is true or was never
 * stored, hands off to ProtocolPrivacyActivity and closes. Otherwise it fades the logo in over 500
 * ms and, when the fade ends, either requests missing permissions or goes straight to login
 * through PermissionGuard. Permission results are forwarded to that guard, and an activity result
 * with request code 2 also leads to login.
 */
package cn.com.brivotia.mobileotp;

import android.content.Intent;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageView;

import cn.com.brivotia.mobileotp.database.KeyValueStore;
import cn.com.brivotia.mobileotp.model.impl.PreferenceStore;
import cn.com.brivotia.mobileotp.util.PermissionGuard;

public class SplashActivity extends BaseActivity {
	

	private KeyValueStore settings;

	private PermissionGuard navigator;

	@Override
	protected boolean isActionBarEnabled() {
		return false;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any result with request code 2 goes to login and closes the splash, whatever the result
		// code.
		if (requestCode == 2) {
			navigator.goToLogin();
			this.finish();
		}
	}

	@Override
	protected void onCreate(final Bundle savedState) {
		super.onCreate(savedState);
		setContentView(R.layout.activity_splash);
		this.settings = PreferenceStore.getInstance(this);
		//跳转到隐私政策activity
		boolean isOpenPrivacyPolicyDescription = (boolean) this.settings.get("isOpenPrivacyPolicyDescription", true);
        if (isOpenPrivacyPolicyDescription) {
    		Intent intent = new Intent(SplashActivity.this, ProtocolPrivacyActivity.class);
    		startActivity(intent);
            finish();
            // The return skips the animation and leaves navigator unset.
            return;
		}
		
		this.navigator = new PermissionGuard(this);
		AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);

		fadeIn.setDuration(500);
		fadeIn.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationEnd(final Animation animation) {
				if (!navigator.hasAllPermissions())
					navigator.requestPermissions();
				else
					navigator.goToLogin();
			}

			public void onAnimationRepeat(final Animation animation) {
				// Do nothing.
			}

			public void onAnimationStart(final Animation animation) {
				// Do nothing.
			}
		});
		ImageView logoImageView = findViewById(R.id.splash_label);
		logoImageView.startAnimation(fadeIn);
		// Replaces the window transition with the platform fade in and fade out.
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String[] permissions, final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		this.navigator.onRequestPermissionsResult(requestCode, permissions,
				grantResults);
	}
}
