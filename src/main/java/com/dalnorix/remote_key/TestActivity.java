package com.dalnorix.remote_key;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Manual harness that starts and stops RemoteKeyService by hand. btnTest is declared but never
 * looked up or wired here.
 */
public class TestActivity extends Activity {
	private static final String TAG = TestActivity.class.getSimpleName();
	Button btnStart;
	Button btnStop;
	Button btnTest;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_activity);

		btnStart = (Button) findViewById(R.id.btnStart);
		btnStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Repeated taps call startService again on the running service rather than
				// creating a second instance.
				startService(new Intent(TestActivity.this, RemoteKeyService.class));
			}
		});

		btnStop = (Button) findViewById(R.id.btnStop);
		btnStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopService(new Intent(TestActivity.this, RemoteKeyService.class));
			}
		});


	}
}
