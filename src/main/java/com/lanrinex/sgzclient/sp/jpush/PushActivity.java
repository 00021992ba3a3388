package com.lanrinex.sgzclient.sp.jpush;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanrinex.sgzclient.MainActivity;

/**
 * Where an opened notification leads: brings the game up with the push's extras and closes.
 */
public class PushActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent game = new Intent(this, MainActivity.class);
		// The push's extras go along on the game's intent, so the game receives them.
		game.putExtras(getIntent());
		startActivity(game);
		// Closing at once leaves no entry for this screen in the back stack.
		finish();
	}
}
