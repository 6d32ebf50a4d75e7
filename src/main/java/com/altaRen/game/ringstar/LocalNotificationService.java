/*
 * Receives the alarm broadcast and posts a status-bar notification that reopens
 * CustomUnityPlayerActivity when tapped. onReceive handles every intent the same way and does not
 * check the action.
 */
package com.altaRen.game.ringstar;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocalNotificationService extends BroadcastReceiver {
	
	/**
	 * A fixed id, so each new notification replaces the previous one instead of stacking.
	 */
	private final int notificationID = -21567;

	@Override
	public void onReceive(Context context, Intent intent) {
		RegistNotification(context, intent);
	}
	
	private void RegistNotification(Context context, Intent intent)
	{
		String notifyText = "에너지가 회복되었습니다!";
		
		Notification notifyDetails = new Notification(R.drawable.icon, notifyText, System.currentTimeMillis());
		// DEFAULT_ALL adds the default sound, vibration and lights, and FLAG_AUTO_CANCEL removes
		// the notification once it is tapped.
		notifyDetails.defaults |= Notification.DEFAULT_ALL;
		notifyDetails.flags |= Notification.FLAG_AUTO_CANCEL;
		
		Intent myIntent = new Intent(context, CustomUnityPlayerActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, myIntent, 0);
		notifyDetails.setLatestEventInfo(context, "RING STAR", notifyText, pendingIntent);
			
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(notificationID, notifyDetails);
	}
}
