package com.gardavik.reversevideoeditor.generatorservices;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gardavik.reversevideoeditor.inapputil.Utility;

/**
 * Receives the notification's Cancel action: the running job sees the flag, stops and resets it.
 */
public class CancelReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Utility.isCancelProgress = true;
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(intent.getIntExtra("notificationId", 17));
	}
}
