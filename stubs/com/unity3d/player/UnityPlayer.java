// Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer): no engine runs here.
// It keeps what the game activity hands it, so that the activity's calls can be seen.
package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

public class UnityPlayer {
	public static Activity currentActivity;
	/** The player's settings; empty unless set. */
	public static Bundle settings = new Bundle();

	private final View view;
	public boolean paused;
	public boolean quit;
	public boolean hasFocus;
	public Configuration configuration;
	public int lastKeyDown;
	public int lastKeyUp;

	public UnityPlayer(Activity activity) {
		currentActivity = activity;
		view = new View(activity);
	}

	public Bundle getSettings() {
		return settings;
	}

	public void init(int glesMode, boolean trueColor8888) {
	}

	public View getView() {
		return view;
	}

	public void quit() {
		quit = true;
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}

	public void configurationChanged(Configuration newConfig) {
		configuration = newConfig;
	}

	public void windowFocusChanged(boolean focus) {
		hasFocus = focus;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		lastKeyDown = keyCode;
		return true;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		lastKeyUp = keyCode;
		return true;
	}
}
