/*
 * Lets the user create a user entry in one of two ways: by typing a name and generating random
 * credentials, or by scanning a QR code. Storage work goes to a shared AddPresenter, which is
 * obtained in onCreate and destroyed in onDestroy. The title-bar icon opens the zxing
 * CaptureActivity with request code 1, and onActivityResult parses the returned text into an
 * entry. The create, copy and back buttons share one listener, and the hardware back key is routed
 * to the back button so both follow the same exit rules.
 */
package cn.com.brivotia.mobileotp.ui.add;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.brivotia.mobileotp.BaseActivity;
import cn.com.brivotia.mobileotp.MyApplication;
import cn.com.brivotia.mobileotp.R;
import cn.com.brivotia.mobileotp.util.UiMessages;
import cn.com.brivotia.mobileotp.widget.CustomTitleBar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;

public class AddActivity extends BaseActivity implements AddView {

	private CustomTitleBar titleBar;
	private AddPresenter presenter;
	private TextView serialNoView;
	private TextView activeCodeView;
	private EditText nameInput;
	private Button createButton;
	private Button copyButton;
	private Button backButton;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only request code 1, the QR scan started from the title bar, is handled; other codes are
		// ignored.
		switch (requestCode) {
		case 1:
			int msgResId = 0;
			// A null intent shows the scan-failed toast; otherwise the text must split on '|' into
			// at least four fields, in the order name, network time, local time and OS type, with
			// extra fields ignored. For example "name|t1|t2|os" proceeds, while "name|t1" shows
			// the bad-data toast.
			if (data != null) {
				String scanStr = data.getStringExtra("SCAN_RESULT");
				String[] infosList = scanStr.split("\\|");

				if (infosList.length >= 4) {
					String username = infosList[0];
					String networkTime = infosList[1];
					String localTime = infosList[2];
					String osType = infosList[3];

					try {
						// Scanned entries get "0" as serial number and active code and "1" as the
						// QR flag, and the same name, network time and "1" go to saveEntry. On a
						// false result the break leaves the whole switch, so the toast at the end
						// is skipped.
						boolean isAdded = presenter.addUser(username, "0", "0", networkTime, localTime, osType, "1");
						if (!isAdded) {
							UiMessages.showToast(this, getString(R.string.duplicate_userName));
							break;
						}
						presenter.saveEntry(username, networkTime, "1");
						finish();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				} else {
					msgResId = R.string.error_qr_data;
				}
			} else {
				msgResId = R.string.scan_failed;
			}
			// Reached only after msgResId was set to scan-failed or bad-data above.
			UiMessages.showToast(this, msgResId);
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Routes the hardware back key through the back button, so the no-user warning and the
		// result codes apply to it too.
		backButton.performClick();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add);

		titleBar = findViewById(R.id.register_activity_title);
		titleBar.getOperationImgView().setImageDrawable(getResources().getDrawable(R.drawable.icon_qr_code));
		// The scanner is limited to QR codes, and its result comes back through onActivityResult
		// with request code 1.
		titleBar.getOperationImgView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent("com.google.zxing.client.android.SCAN");
				intent.putExtra("SCAN_FORMATS", BarcodeFormat.QR_CODE);
				intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
				intent.putExtra("CHARACTER_SET", "UTF-8");
				intent.putExtra("TRY_HARDER", true);
				intent.setClass(AddActivity.this, CaptureActivity.class);
				startActivityForResult(intent, 1);
			}
		});
		presenter = AddPresenterImpl.getInstance(this, this);

		serialNoView = findViewById(R.id.et_serial_no);
		activeCodeView = findViewById(R.id.et_active_code);

		nameInput = findViewById(R.id.et_real_name);
		nameInput.addTextChangedListener(new NameWatcher());

		createButton = findViewById(R.id.bt_create);
		copyButton = findViewById(R.id.bt_copy);
		backButton = findViewById(R.id.bt_back);

		ButtonClickListener buttonClickListener = new ButtonClickListener();
		createButton.setOnClickListener(buttonClickListener);
		copyButton.setOnClickListener(buttonClickListener);
		backButton.setOnClickListener(buttonClickListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		presenter.destroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rechecked on every resume, so the back area appears as soon as a user exists.
		if (!presenter.hasUsers())
			titleBar.getBackRlt().setVisibility(View.GONE);
		else
			titleBar.getBackRlt().setVisibility(View.VISIBLE);
	}

	private final class ButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// The toast after the switch shows msg only when a case ends with break, which happens
			// for a duplicate name on create or a successful copy; every other path returns first.
			String msg = "";
			switch (view.getId()) {
			case R.id.bt_create:
				String username = nameInput.getText().toString();
				if (TextUtils.isEmpty(username)) {
					msg = getString(R.string.name_your_user);
					UiMessages.showToast(AddActivity.this, msg);
					return;
				}

				// credentials[0] is the active code and credentials[1] the serial number, so they
				// are swapped to fit addUser's serialNumber-then-activeCode order. The length
				// check always passes because generateCredentials returns two values.
				String[] credentials = presenter.generateCredentials();
				if (credentials.length >= 2) {
					boolean isAdded = presenter.addUser(username, credentials[1], credentials[0], "0", "0", "0", "0");
					if (!isAdded) {
						msg = getString(R.string.duplicate_userName);
						break;
					}
					// After a successful add, the fields are filled and the name input and create
					// button are locked, so this screen cannot create a second entry. The copy
					// button is enabled only at this point.
					activeCodeView.setText(credentials[0]);
					serialNoView.setText(credentials[1]);
					nameInput.setEnabled(false);
					copyButton.setEnabled(true);
					createButton.setEnabled(false);
					createButton.setText(R.string.created);
					// Manual entries pass "0" for network time and QR flag, matching the values
					// given to addUser.
					presenter.saveEntry(username, "0", "0");
				}
				return;
			case R.id.bt_copy:
				String userName = nameInput.getText().toString();
				String serialNo = serialNoView.getText().toString();
				String activeCode = activeCodeView.getText().toString();
				// All three fields must be filled, which happens only after a successful create.
				if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(serialNo) || TextUtils.isEmpty(activeCode)) {
					msg = getString(R.string.incomplete_userInfo_to_copy);
					UiMessages.showToast(AddActivity.this, msg);
					return;
				}
				// API 11 and later use the ClipData clipboard and older versions use the text
				// clipboard; both write the same three CRLF-separated lines.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
					ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					clipboardManager.setPrimaryClip(ClipData.newPlainText("userInfo",
							getString(R.string.userName_with_colon) + userName + "\r\n" + getString(R.string.serialNo_with_colon) + serialNo + "\r\n"
									+ getString(R.string.activeCode_with_colon) + activeCode + "\r\n"));
				} else {
					android.text.ClipboardManager clipboardManager = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					clipboardManager.setText(getString(R.string.userName_with_colon) + userName + "\r\n" + getString(R.string.serialNo_with_colon) + serialNo + "\r\n"
							+ getString(R.string.activeCode_with_colon) + activeCode + "\r\n");
				}
				msg = getString(R.string.copy_userInfo_to_clipboard_succeed);
				break;
			case R.id.bt_back:
				// No user exists, so back will quit app in fact, therefore, a
				// warning should be given.
				if (!presenter.hasUsers()) {
					// OK calls finishAll on the application; cancel only closes the dialog and
					// leaves the activity open.
					new AlertDialog.Builder(AddActivity.this).setIcon(R.drawable.ic_launcher).setTitle(R.string.app_name).setMessage(R.string.quit_app_warning)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									((MyApplication) AddActivity.this.getApplicationContext()).finishAll();
								}
							}).setNegativeButton(android.R.string.cancel, null).show();
					return;
				} else {
					String userName1 = nameInput.getText().toString();
					String serialNo1 = serialNoView.getText().toString();
					String activeCode1 = activeCodeView.getText().toString();
					// if a complete userInfo is created, return RESULT_OK,
					// otherwise return RESULT_CANCELED.
					if (TextUtils.isEmpty(userName1) || TextUtils.isEmpty(serialNo1) || TextUtils.isEmpty(activeCode1)) {
						Intent intent = new Intent();
						setResult(Activity.RESULT_CANCELED, intent);
					} else {
						Intent intent = new Intent();
						intent.putExtra("serialNumber", serialNo1);
						setResult(Activity.RESULT_OK, intent);
					}
					finish();
					return;
				}
			default:
				return;
			}

			UiMessages.showToast(AddActivity.this, msg);
		}
	}

	private final class NameWatcher implements TextWatcher {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable afterStr) {
			// Create is enabled only while the name has at least two characters, so a one-letter
			// name cannot reach the create handler.
			if (afterStr.length() >= 2) { // at least 2 characters have been
											// entered.
				createButton.setEnabled(true);
			} else {
				createButton.setEnabled(false);
			}
		}
	}
}
