/*
 * Consent screen: it builds an explanation text from four string resources, making the second and
 * fourth pieces clickable links to the user protocol and privacy policy screens. Agreeing stores
 * false under isOpenPrivacyPolicyDescription and moves on to SplashActivity, while disagreeing
 * stores true and just closes, so SplashActivity routes back here on the next start. The flag is
 * written through the PreferenceStore obtained in onCreate, which onClick relies on being set.
 */
package cn.com.brivotia.mobileotp;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import cn.com.brivotia.mobileotp.model.impl.PreferenceStore;

public class ProtocolPrivacyActivity extends BaseActivity implements OnClickListener {
	
	private PreferenceStore preferences;
	
	private TextView permissionAlarmView;
	private Button agreeButton;
	private Button disagreeButton;
	
	@Override
	protected boolean isActionBarEnabled() {
		return false;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.protocol_privacy_agree:
			// Stored false so SplashActivity skips this screen from now on; finish removes the
			// consent screen from the back stack before the splash runs.
			preferences.put("isOpenPrivacyPolicyDescription", false);
			startActivity(new Intent(this, SplashActivity.class));
			finish();
			break;

		case R.id.protocol_privacy_disagree:
			// Stored true so the next launch shows this screen again; only this activity finishes,
			// so nothing else is started.
			preferences.put("isOpenPrivacyPolicyDescription", true);
			finish();
			break;

		default:
			break;
		}
	}
	
	@Override
    protected void onCreate(final Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.activity_protocol_privacy);
		preferences = PreferenceStore.getInstance(this);
        permissionAlarmView = findViewById(R.id.protocol_privacy_permission_alarm_explain);
        agreeButton = findViewById(R.id.protocol_privacy_agree);
        disagreeButton = findViewById(R.id.protocol_privacy_disagree);
        
        // The four pieces are appended in this order below; only pieces 2 and 4 get click spans,
        // each covering the whole piece.
        SpannableString permissionExplain1 = new SpannableString(getResources().getString(R.string.permission_alarm_explain1));
        SpannableString permissionExplain2 = new SpannableString(getResources().getString(R.string.permission_alarm_explain2));
    	SpannableString permissionExplain3 = new SpannableString(getResources().getString(R.string.permission_alarm_explain3));
    	SpannableString permissionExplain4 = new SpannableString(getResources().getString(R.string.permission_alarm_explain4));
    	
    	ClickableSpan permissionSpan1 = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				startActivity(new Intent(ProtocolPrivacyActivity.this, UserProtocolActivity.class));
			}
			
			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setColor(Color.BLUE);
				ds.setUnderlineText(false);
			}
		};
		permissionExplain2.setSpan(permissionSpan1, 0, permissionExplain2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		ClickableSpan permissionSpan2 = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				startActivity(new Intent(ProtocolPrivacyActivity.this, PrivacyPolicyActivity.class));
			}
			
			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setColor(Color.BLUE);
				ds.setUnderlineText(false);
			}
		};
		permissionExplain4.setSpan(permissionSpan2, 0, permissionExplain4.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		permissionAlarmView.append(permissionExplain1);
		permissionAlarmView.append(permissionExplain2);
		permissionAlarmView.append(permissionExplain3);
		permissionAlarmView.append(permissionExplain4);
		// Without LinkMovementMethod the TextView would not pass taps through to the
		// ClickableSpans.
		permissionAlarmView.setMovementMethod(LinkMovementMethod.getInstance());
		
		agreeButton.setOnClickListener(this);
		disagreeButton.setOnClickListener(this);
	}
}
