/*
 * Builds its whole layout in code: one large white centred text on a dark green background fills
 * the screen. It holds no state and starts nothing.
 */
package com.talmevik;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** The error screen that PlayerActivity._error() opens; back closes it. */
public class NotatwaniActivity extends AppCompatActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView textview1 = new TextView(this);
		textview1.setText("خطا");
		textview1.setTextColor(0xFFFFFFFF);
		// The size is in scaled pixels.
		textview1.setTextSize(24);
		textview1.setGravity(Gravity.CENTER);
		textview1.setBackgroundColor(0xFF004D40);
		setContentView(textview1);
	}
}
