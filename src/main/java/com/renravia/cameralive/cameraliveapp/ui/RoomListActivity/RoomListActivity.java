/*
 * Hosts the room list screen and hands its work to Model. begin runs in onCreate after the layout
 * is set, because Model looks up its widgets then. onStart rebinds the list from the cache each
 * time the screen becomes visible. Back sends the user to the home screen.
 */
package com.renravia.cameralive.cameraliveapp.ui.RoomListActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import com.renravia.cameralive.cameraliveapp.R;

public class RoomListActivity extends Activity {

	Model model;

	public RoomListActivity() {
		model = new Model(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_room_list);
		
		model.begin();
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Relies on onCreate running before onStart, which is when begin assigns model.op.
		model.op.loadListData(false);
		
	}
	
	@Override
	protected void onDestroy() {
		model.end();

		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back launches the home screen instead of finishing, so this activity is not destroyed by
		// it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			startActivity(intent);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
