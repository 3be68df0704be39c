/*
 * A screen with no view that turns its launching intent into a PlayerActivity launch and then
 * closes.
 */
package com.talmevik;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** Opens the player on the stream handed over as "uri", with every other extra carried. */
public class WaitActivity extends AppCompatActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent player = new Intent(getApplicationContext(), PlayerActivity.class);
		// Copies every extra, including "uri", onto the new intent.
		player.putExtras(getIntent());
		// Written after the copy, so it overrides any "url" extra that came in.
		player.putExtra("url", getIntent().getStringExtra("uri"));
		startActivity(player);
		// Closing at once keeps this screen out of the back stack.
		finish();
	}
}
