/*
 * Shows the privacy policy layout; ProtocolPrivacyActivity opens it from its second link.
 */
package cn.com.brivotia.mobileotp;

import android.os.Bundle;

public class PrivacyPolicyActivity extends BaseActivity {
	@Override
    protected void onCreate(final Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.activity_privacy_policy);
	}
}
