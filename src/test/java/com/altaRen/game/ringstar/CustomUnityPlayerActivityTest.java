/*
 * Robolectric tests of the game screen, CustomUnityPlayerActivity. They check how it hosts the
 * player view and passes lifecycle, focus, configuration and key events to the player, and how the
 * banner is placed and hidden. They also cover the energy alarm, which is scheduled only while the
 * screen is paused and posts a notification when it fires, and the ad wall style. start() is the
 * shared setup and fills controller and zlayout. The player's paused, hasFocus, configuration,
 * lastKeyDown, lastKeyUp and quit fields are read back to see what the activity handed it.
 */
package com.altaRen.game.ringstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.cauly.android.ad.AdView;
import com.tnkfactory.ad.TnkStyle;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class CustomUnityPlayerActivityTest {
	/**
	 * Set by start(); the ad wall test never calls start, so there it stays null.
	 */
	private ActivityController<CustomUnityPlayerActivity> controller;
	/**
	 * The screen's root layout: child 0 is the player view and child 1 the banner.
	 */
	private RelativeLayout zlayout;

	@Before
	public void setUp() {
		// Fresh settings before each test, so a hide_status_bar value put by one test does not
		// reach the next.
		UnityPlayer.settings = new android.os.Bundle();
		// Each test starts with no energy notification left registered by an earlier one.
		CustomUnityPlayerActivity.CancelAllLocalNotifications();
	}

	private CustomUnityPlayerActivity start() {
		// setup() runs create, start, postCreate, resume and visible, so the layout has been
		// measured before the asserts read its size.
		controller = Robolectric.buildActivity(CustomUnityPlayerActivity.class).setup();
		// Runs whatever the startup posted to the main looper, so its effects can be asserted.
		shadowOf(Looper.getMainLooper()).idle();
		zlayout = controller.get().findViewById(R.id.zlayout);
		return controller.get();
	}

	/**
	 * Reads the private mUnityPlayer field by reflection; renaming that field breaks every test
	 * that calls this.
	 */
	private static UnityPlayer playerOf(Activity activity) throws Exception {
		Field field = CustomUnityPlayerActivity.class.getDeclaredField("mUnityPlayer");
		field.setAccessible(true);
		return (UnityPlayer) field.get(activity);
	}

	private static boolean fullscreen(Activity activity) {
		// True when FLAG_FULLSCREEN is among the window's flags, which is how a hidden status bar
		// shows up here.
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	@Test
	public void startsTheGameAroundThePlayerAndPassesItsEvents() throws Exception {
		CustomUnityPlayerActivity activity = start();
		UnityPlayer player = playerOf(activity);

		assertEquals("http://profile.example/member", ShadowToast.getTextOfLatestToast());
		assertSame(activity, UnityPlayer.currentActivity);
		// The settings hold no hide_status_bar here, and the screen goes fullscreen; the next test
		// covers false.
		assertTrue(fullscreen(activity));
		assertSame(player.getView(), zlayout.getChildAt(0));
		// The banner starts hidden and not loading until one of the Show methods is called.
		AdView banner = (AdView) zlayout.getChildAt(1);
		assertEquals(View.GONE, banner.getVisibility());
		assertFalse(banner.loading);

		// Each lifecycle step reaches the player: pause sets paused and resume clears it.
		controller.pause();
		assertTrue(player.paused);
		controller.resume();
		assertFalse(player.paused);
		controller.windowFocusChanged(true);
		assertTrue(player.hasFocus);
		// A copy of the current configuration turned to landscape. assertSame checks that the
		// activity hands this very object to the player.
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		activity.onConfigurationChanged(landscape);
		assertSame(landscape, player.configuration);
		// Both key handlers answer true for these keys. The player records the last key code
		// pressed and the last one released.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
		assertEquals(KeyEvent.KEYCODE_BACK, player.lastKeyDown);
		assertEquals(KeyEvent.KEYCODE_MENU, player.lastKeyUp);
		// Finishes the lifecycle in Android's order; after destroy the player has quit.
		controller.pause().stop().destroy();
		assertTrue(player.quit);
	}

	@Test
	public void keepsTheStatusBarWhenThePlayerSaysSo() {
		// Put before start(), so the activity sees it when it is created; false keeps
		// FLAG_FULLSCREEN off.
		UnityPlayer.settings.putBoolean("hide_status_bar", false);
		assertFalse(fullscreen(start()));
	}

	@Test
	public void showsTheBannerAtTopOrBottomSizedFromTheLayoutAndHidesIt() {
		start();
		AdView banner = (AdView) zlayout.getChildAt(1);
		// This is positive only because setup() laid the layout out; the margin checks below
		// depend on it.
		int width = zlayout.getWidth();
		assertTrue(width > 0);

		// Top placement uses a height of 3/20 of the layout's height, and equal side margins leave
		// 2/3 of the width. For example, a 480-pixel width gives a 320-pixel banner with 80 pixels
		// on each side, and an 800-pixel height gives 120. Integer division rounds each step down,
		// so the asserts repeat the same order of operations.
		CustomUnityPlayerActivity.ShowCaulyFromResultAndroid();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) banner.getLayoutParams();
		assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_TOP]);
		assertEquals(zlayout.getHeight() / 20 * 3, params.height);
		assertEquals(params.leftMargin, params.rightMargin);
		assertEquals(width / 3 * 2, width - params.leftMargin - params.rightMargin);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertTrue(banner.loading);

		// Bottom placement replaces the top rule, so ALIGN_PARENT_TOP now reads 0, meaning no
		// rule.
		CustomUnityPlayerActivity.ShowCaulyFromMusicPopupAndroid();
		params = (RelativeLayout.LayoutParams) banner.getLayoutParams();
		assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		assertEquals(0, params.getRules()[RelativeLayout.ALIGN_PARENT_TOP]);

		// Hiding stops the loading as well as hiding the view.
		CustomUnityPlayerActivity.HideCaulyAndroid();
		assertEquals(View.GONE, banner.getVisibility());
		assertFalse(banner.loading);
	}

	@Test
	public void setsTheEnergyAlarmWhileAwayAndItsBroadcastPostsTheNotification() throws Exception {
		Activity activity = start();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));

		// The trigger time is now plus the delay, and now can't be known exactly, so it is bounded
		// by times taken around the call. 60000 ms is one minute.
		long before = System.currentTimeMillis();
		CustomUnityPlayerActivity.RegistEnergyNotification(60000);
		long after = System.currentTimeMillis();
		// The alarm is scheduled only once the screen pauses; resuming removes it again, hence the
		// null check below.
		controller.pause();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertTrue(alarm.getTriggerAtMs() >= before + 60000 && alarm.getTriggerAtMs() <= after + 60000);
		// The pending intent carries this action, the one the alarm's broadcast is sent with.
		assertEquals("com.altaRen.game.ringstar.action.LOCAL_NOTI_ALARM",
				shadowOf(alarm.operation).getSavedIntent().getAction());
		controller.resume();
		assertNull(alarms.getNextScheduledAlarm());

		// Fires the captured pending intent by hand, then idles the looper so the broadcast is
		// handled and the notification posted.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		// Looked up by the fixed id the activity posts the notification under.
		Notification notification = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(-21567);
		assertEquals("RING STAR", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("에너지가 회복되었습니다!", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Tapping the notification opens this activity again.
		assertEquals(CustomUnityPlayerActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// After the cancel, pausing schedules nothing, so the registration itself is gone and not
		// only the pending alarm.
		CustomUnityPlayerActivity.CancelAllLocalNotifications();
		controller.pause();
		assertNull(alarms.getNextScheduledAlarm());
	}

	@Test
	public void setsTheAdWallStyleFromTheAppsDrawables() {
		// A static call with no activity; it fills TnkStyle's ad wall fields from the app's
		// drawables.
		CustomUnityPlayerActivity.setTnkStyle();
		assertEquals(R.drawable.tnk_list_header_bg, TnkStyle.AdWall.Header.background);
		assertEquals(R.drawable.tnk_green_box, TnkStyle.AdWall.Item.Tag.Free.background);
		assertEquals(R.drawable.tnk_orange_box, TnkStyle.AdWall.Item.Tag.Paid.background);
		assertEquals(R.drawable.tnk_blue_box, TnkStyle.AdWall.Item.Tag.Web.background);
		assertEquals(R.drawable.tnk_grey_box, TnkStyle.AdWall.Item.Tag.Confirm.background);
	}
}
