/*
 * Stand-in for the camera barcode scanner (a device) behind the action com.wellavex.swap.android.SCAN.
 * The code is typed instead of read by the camera, and is returned the way the scanner returns it:
 * RESULT_OK with an intent of action com.wellavex.swap.android.SCAN and the String extra SCAN_RESULT.
 */
package com.wellavex.stubs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class ScanActivity extends Activity {

	public static final String ACTION_SCAN = "com.wellavex.swap.android.SCAN";
	public static final String EXTRA_SCAN_RESULT = "SCAN_RESULT";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Scan");

		final EditText code = new EditText(this);
		code.setHint("Badge code");
		code.setSingleLine();

		Button scan = new Button(this);
		scan.setText("Scan");
		scan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK, new Intent(ACTION_SCAN).putExtra(EXTRA_SCAN_RESULT, code.getText().toString().trim()));
				finish();
			}
		});

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(code);
		layout.addView(scan);
		setContentView(layout);
	}
}
