/*
 * Settings screen for the app's passwords: a switch image turns fingerprint unlock on or off, and
 * a row opens the gesture-password change screen. onCreate binds the views and hides the
 * fingerprint row when no sensor hardware is detected. onResume reloads the enrolled finger ids
 * and redraws the switch from the stored "finger_open" flag. The image's tag, "ON" or "OFF",
 * mirrors the switch so onClick can flip it without reading the store.
 */
package cn.com.brivotia.mobileotp.ui.pwdmanage;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.com.brivotia.mobileotp.BaseActivity;
import cn.com.brivotia.mobileotp.R;
import cn.com.brivotia.mobileotp.database.KeyValueStore;
import cn.com.brivotia.mobileotp.model.impl.PreferenceStore;
import cn.com.brivotia.mobileotp.ui.pwdmanage.changegestruepwd.ChangeGesturePwdActivity;
import cn.com.brivotia.mobileotp.ui.pwdmanage.fingerprint.FingerprintHelper;
import cn.com.brivotia.mobileotp.util.UiMessages;

import java.util.List;

public class PwdManageActivity extends
		BaseActivity implements View.OnClickListener{

	private RelativeLayout changeGestureLayout;
	private ImageView fingerPwdImage;
	private RelativeLayout fingerPwdLayout;
	private KeyValueStore preferenceStore;
	private List<String> fingerIds;

	@Override
	public void onClick(View v) {

		switch (v.getId()){

			case R.id.finger_pwd_img:
				// fingerIds comes from the last onResume; with no enrolled fingers the switch
				// stays as it is and only a toast is shown.
				if(fingerIds != null && fingerIds.size() > 0){
					String tag = (String) fingerPwdImage.getTag();

					// The tag is set by refreshFingerState; an empty tag leaves the switch
					// unchanged.
					if(!TextUtils.isEmpty(tag)){
						if(tag.equals("OFF")){
							fingerPwdImage.setBackgroundResource(R.mipmap.btn_open);
							fingerPwdImage.setTag("ON");
							preferenceStore.put("finger_open", true);
							// Enabling records the ids enrolled right now, read fresh rather than
							// taken from fingerIds, as one comma-joined string, e.g. ids 3 and 7
							// give "3,7".
							preferenceStore.put("finger_ids", TextUtils.join(",", FingerprintHelper.getEnrolledFingerIds(getApplicationContext())));
						}else{
							preferenceStore.put("finger_open", false);
							fingerPwdImage.setBackgroundResource(R.mipmap.btn_close);
							fingerPwdImage.setTag("OFF");
						}
					}
				}else{
					UiMessages.showToast(getApplicationContext(), R.string.no_available_system_fingerprints);
				}
				break;
			case R.id.password_manage_activity_change_gesture_pwd_rlt:
				startActivity(new Intent(PwdManageActivity.this, ChangeGesturePwdActivity.class));
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pwd_manage);
		preferenceStore = PreferenceStore.getInstance(PwdManageActivity.this);
		changeGestureLayout = findViewById(R.id.password_manage_activity_change_gesture_pwd_rlt);
		fingerPwdLayout = findViewById(R.id.finger_pwd_rlt);
		fingerPwdImage = findViewById(R.id.finger_pwd_img);

		changeGestureLayout.setOnClickListener(this);
		fingerPwdImage.setOnClickListener(this);


		hideFingerPwdIfUnsupported();
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshFingerState();
	}

	public void refreshFingerState() {
		fingerIds = FingerprintHelper.getEnrolledFingerIds(getApplicationContext());

		// An empty list forces the flag off, so the switch cannot show ON with no fingers
		// enrolled; a null list leaves the stored flag as it was.
		if (fingerIds != null && fingerIds.size() <= 0){
			preferenceStore.put("finger_open",false);
		}
		
		// The cast relies on the store returning a Boolean for this key, with false when the key
		// is absent.
		Boolean result = (Boolean) preferenceStore.get("finger_open", false);
		if(result){
			fingerPwdImage.setTag("ON");
			fingerPwdImage.setBackgroundResource(R.mipmap.btn_open);
		}else{
			fingerPwdImage.setTag("OFF");
			fingerPwdImage.setBackgroundResource(R.mipmap.btn_close);
		}
	}

	public void hideFingerPwdIfUnsupported() {
		if(!FingerprintHelper.isFingerprintAvailable(getApplicationContext())) {
			fingerPwdLayout.setVisibility(View.GONE);
		}
	}
}
