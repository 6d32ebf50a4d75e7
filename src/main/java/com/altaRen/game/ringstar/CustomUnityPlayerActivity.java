/*
 * Hosts the Unity player in a RelativeLayout and adds a banner ad view above it, which game code
 * toggles through static methods that post their view work to the UI thread. onCreate must run
 * first: it creates the player, inflates the layout, fills the static fields, builds the hidden
 * banner and then hides it again. Energy notifications follow a stored wall-clock time. Pausing
 * schedules a wake-up broadcast for that time and resuming cancels it, so the alarm only stands
 * while the game is in the background.
 */
package com.altaRen.game.ringstar;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cauly.android.ad.AdInfo;
import com.cauly.android.ad.AdView;
import com.tnkfactory.ad.TnkStyle;
import com.unity3d.player.UnityPlayer;

public class CustomUnityPlayerActivity extends Activity {
	static CustomUnityPlayerActivity instance;	
	public static Activity currentActivity = null;	// Unity에서 쓰이는 전역 변수는 초기화되면서 이 곳에 대입된다.
		
	private UnityPlayer mUnityPlayer;
	/**
	 * Static so that the static show and hide methods and InitLayoutParams can reach the layout;
	 * it is set in InitLayout.
	 */
	private static RelativeLayout layout;
	
	private static AdView adView; 
	private static android.app.AlarmManager alarmManager = null;
	private static Context context = null;
	
	/**
	 * Absolute alarm time in wall-clock milliseconds. A value of 0 means no notification is
	 * pending and makes onPause and onResume skip the alarm.
	 */
	private static long alarmTimeStamp = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Toast.makeText(this, "http://profile.example/member", Toast.LENGTH_LONG).show();
		
		super.onCreate(savedInstanceState);
		
		// Order matters. InitLayout adds the player's view, so the player must already exist.
		// InitSettings sets currentActivity, which InitCauly and HideCaulyAndroid dereference.
		InitUnityPlayer();
		InitLayout();
		InitSettings();
		InitCauly();
		// Both calls go through the same activity's runOnUiThread, so this runs after InitCauly's
		// runnable and the banner already exists.
		HideCaulyAndroid();
	}

	private void InitCauly()
	{
		currentActivity.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				AdInfo adInfo = new AdInfo();
				adInfo.initData( "YOUR_CAULY_APP_CODE", "cpc", "all", "20", "off", "default", "yes", 30, true );
				
				// Start Banner
				CustomUnityPlayerActivity.adView = new AdView(currentActivity);
							
				RelativeLayout.LayoutParams param = InitLayoutParams(RelativeLayout.ALIGN_PARENT_BOTTOM);
				
				CustomUnityPlayerActivity.adView.setLayoutParams(param);
				
				// Starts GONE and not loading; the Show methods make it visible and start loading.
				CustomUnityPlayerActivity.adView.setVisibility(View.GONE);
											
				// Index 1 places the banner after the Unity view at index 0, so it draws on top of
				// the game.
				CustomUnityPlayerActivity.layout.addView(CustomUnityPlayerActivity.adView, 1);
			}
		});
	}		
		
	public static void ShowCaulyFromResultAndroid()
	{
		currentActivity.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				// Same as ShowCaulyFromMusicPopupAndroid except that the banner pins to the top.
				// The params are rebuilt from the layout's current size on each call.
				RelativeLayout.LayoutParams param = InitLayoutParams(RelativeLayout.ALIGN_PARENT_TOP);
				
				CustomUnityPlayerActivity.adView.setLayoutParams(param);
								
				CustomUnityPlayerActivity.adView.setVisibility(View.VISIBLE);				
				
				CustomUnityPlayerActivity.adView.startLoading();
			}
		});
	}
	
	public static void ShowCaulyFromMusicPopupAndroid()
	{
		currentActivity.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				RelativeLayout.LayoutParams param = InitLayoutParams(RelativeLayout.ALIGN_PARENT_BOTTOM);
				
				CustomUnityPlayerActivity.adView.setLayoutParams(param);
								
				CustomUnityPlayerActivity.adView.setVisibility(View.VISIBLE);				
				
				CustomUnityPlayerActivity.adView.startLoading();
			}
		});
	}
	
	/**
	 * Pairs with the Show methods: it hides the banner and calls stopLoading to end the loading
	 * they started.
	 */
	public static void HideCaulyAndroid()
	{
		currentActivity.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				CustomUnityPlayerActivity.adView.setVisibility(View.GONE);			
				CustomUnityPlayerActivity.adView.stopLoading();			
			}
		});
	}
	
	/**
	 * Height is 3/20 of the layout, and the side margins centre a slot two thirds as wide. Width
	 * stays WRAP_CONTENT, so adWidth only feeds the margins. Example: a 1080x1920 layout gives
	 * adWidth 720, adHeight 288 and margins of 180. Integer division truncates, so a width of 1000
	 * gives 666 and margins of 167.
	 */
	private static RelativeLayout.LayoutParams InitLayoutParams(int align)
	{
		int adWidth = (layout.getWidth() / 3) * 2;
		int adHeight = (layout.getHeight() / 20) * 3;
		
		
		int widthMargin = (layout.getWidth() - adWidth) / 2;
		
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, adHeight);
		param.addRule(align);
		param.setMargins(widthMargin, 0, widthMargin, 0);		
		return param;
	}
	
	// 로컬 알림
	public static void RegistEnergyNotification(long remainTimeStamp)
	{		
		// Stores only the target time, now plus the remaining milliseconds; 600000, for example,
		// targets ten minutes from now. The alarm itself is set in onPause.
		CustomUnityPlayerActivity.alarmTimeStamp = System.currentTimeMillis() + remainTimeStamp;
	}		
	
	public static void CancelAllLocalNotifications()
	{
		// onResume cancels any alarm, so alarms stand only while the game is paused. Zeroing the
		// time while the game runs therefore stops the next pause from scheduling one.
		CustomUnityPlayerActivity.alarmTimeStamp = 0 ;
	}	
	
	/**
	 * Writes drawable ids into TnkStyle's static fields for the ad wall header and for each kind
	 * of item tag.
	 */
	public static void setTnkStyle() {
		TnkStyle.AdWall.Header.background = R.drawable.tnk_list_header_bg;
		// 1) 무료 아이템 태그 리소스
		TnkStyle.AdWall.Item.Tag.Free.background = R.drawable.tnk_green_box;
		// 2) 유료 아이템 태그 리소스
		TnkStyle.AdWall.Item.Tag.Paid.background = R.drawable.tnk_orange_box;
		// 3) 웹 아이템 태그 리소스
		TnkStyle.AdWall.Item.Tag.Web.background = R.drawable.tnk_blue_box;
		
		// 4) 확인 리소스
		TnkStyle.AdWall.Item.Tag.Confirm.background = R.drawable.tnk_grey_box;
	}	

	@Override
	protected void onDestroy ()
	{
		super.onDestroy();
		mUnityPlayer.quit();
	}

	@Override protected void onPause()
	{
		super.onPause();
		
		if(CustomUnityPlayerActivity.alarmTimeStamp != 0)
		{
			Log.i("MYNOTIFICATION", System.currentTimeMillis() + " / " + CustomUnityPlayerActivity.alarmTimeStamp);
			
			// onResume builds a PendingIntent with the same action and request code 0, which
			// matches this one, so it can cancel the alarm. Setting again with a matching
			// PendingIntent replaces the earlier alarm rather than adding a second one.
			Intent intent = new Intent("com.altaRen.game.ringstar.action.LOCAL_NOTI_ALARM");
			PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);	
			// RTC_WAKEUP measures wall-clock time, as System.currentTimeMillis does, and wakes the
			// device to deliver the broadcast.
			alarmManager.set(android.app.AlarmManager.RTC_WAKEUP, 
					CustomUnityPlayerActivity.alarmTimeStamp,
					pi);
		}		
		mUnityPlayer.pause();
	}

	@Override protected void onResume()
	{
		super.onResume();
		
		if(CustomUnityPlayerActivity.alarmTimeStamp != 0)
		{
			Intent intent = new Intent("com.altaRen.game.ringstar.action.LOCAL_NOTI_ALARM");
			PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);	

			// The stored time stays set, so the next pause schedules the same alarm again.
			alarmManager.cancel(pi);
		}
		
		mUnityPlayer.resume();
	}

	@Override public void onConfigurationChanged(android.content.res.Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}

	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}

	/**
	 * Every key goes to Unity, and the default Activity key handling, such as back finishing the
	 * activity, is not called here.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	  return mUnityPlayer.onKeyDown(keyCode, event);
	}

	@Override public boolean onKeyUp(int keyCode, KeyEvent event)
	{
	  return mUnityPlayer.onKeyUp(keyCode, event);
	}

	private void InitUnityPlayer()
	{
		mUnityPlayer = new UnityPlayer(this);
		// hide_status_bar defaults to true and gles_mode to 1 when the player's settings lack
		// them.
		if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true))
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
		boolean trueColor8888 = false;
		mUnityPlayer.init(glesMode, trueColor8888);
	}
	
	private void InitLayout()
	{
		setContentView(R.layout.zmain);
		// Kept statically for the static ad methods. The player view goes in at index 0, so the
		// banner at index 1 draws over it.
		layout = findViewById(R.id.zlayout);		
				
		// Add Player View to Layout
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams
					(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);					
		layout.addView(mUnityPlayer.getView(), 0, lp);
	}
	
	private void InitSettings()
	{
		// currentActivity is taken from Unity's static field, and every static ad method posts its
		// work through it.
		CustomUnityPlayerActivity.currentActivity = UnityPlayer.currentActivity;		
		CustomUnityPlayerActivity.alarmManager = (android.app.AlarmManager)getSystemService(ALARM_SERVICE);
		CustomUnityPlayerActivity.instance = this;
		// The application context is used for the alarm PendingIntents, so this static field does
		// not hold the activity.
		CustomUnityPlayerActivity.context = getApplicationContext();
	}
		
}
