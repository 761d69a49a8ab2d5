/*
 * Shows the user protocol layout; ProtocolPrivacyActivity opens it from its first link.
 */
package cn.com.brivotia.mobileotp;

import android.os.Bundle;

public class UserProtocolActivity extends BaseActivity {
	@Override
    protected void onCreate(final Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.activity_user_protocol);
	}
}
