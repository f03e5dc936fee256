/*
 * Passes every lifecycle callback, the saved-state bundle and each activity result to the
 * PluginUtils singleton, always after the framework's own handling. This keeps the registered
 * plugins in step with the activity. onCreate also makes this activity the one that plugins get
 * from getMainActivity. Back-key presses never reach Activity.onKeyDown, so what exiting means is
 * left to the subclass's dialog.
 */
package com.velverel.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.velverel.plugin.PluginUtils;

/**
 * 游戏Activity基类：把生命周期交给PluginUtils，返回键弹出退出对话框
 */
public abstract class VelverelActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PluginUtils.getInstance().onCreate(this, savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		PluginUtils.getInstance().onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		PluginUtils.getInstance().onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		PluginUtils.getInstance().onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PluginUtils.getInstance().onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		PluginUtils.getInstance().onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		PluginUtils.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is swallowed. Returning true stops further handling of it, and every
		// other key goes on to Activity.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			showExitDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected abstract void showExitDialog();
}
