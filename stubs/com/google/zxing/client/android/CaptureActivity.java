/*
 * Stand-in for the camera QR-code scanner (CaptureActivity) of ZXing's Android app, which needs a
 * camera device. The scanned code's text is typed into a text field instead; OK returns it as
 * "SCAN_RESULT" like the real scanner, and Back returns no data.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity {

    private EditText resultText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        resultText = new EditText(this);
        Button okButton = new Button(this);
        okButton.setText("确定");
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", resultText.getText().toString()));
                finish();
            }
        });
        layout.addView(resultText);
        layout.addView(okButton);
        setContentView(layout);
    }
}
