/*
 * Schedules a one-shot alarm that broadcasts to ResendIAPBroadcastReceiver, which makes the
 * manager resend owned purchases. The delay grows on each call and is kept in retryDelayMs, so one
 * instance must stay alive across failures. reset() returns the delay to the starting value.
 */
package ru.ixrevia.ecgdongle.iap;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Locale;

import ru.ixrevia.ecgdongle.iap.util.Purchase;

public class AlarmRetryPolicy implements PaymentRetryPolicy {
	/**
	 * Zero means no retry has been scheduled since creation or the last reset(). Starting from
	 * zero, successive calls give 60000, 90000, 135000, 202500 ms, and so on.
	 */
	long retryDelayMs;
	final Context context;

	public AlarmRetryPolicy(Context context) {
		this.context = context.getApplicationContext();
	}

	@Override public void schedule(Purchase purchase) {
		Intent i = new Intent(context, ResendIAPBroadcastReceiver.class);
		i.setAction("resendAction");
		// Every call builds an equal PendingIntent with request code 0, so AlarmManager replaces
		// any pending retry alarm rather than adding a second one.
		PendingIntent retryIntent = PendingIntent.getBroadcast(context, 0, i, 0);
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// exponential backoff starting at one minute, capped at 16 hours
		if (retryDelayMs == 0) {
			retryDelayMs = 60 * 1000;
		} else {
			// The compound assignment truncates the product back to long.
			retryDelayMs *= 1.5;
		}

		if (retryDelayMs > 16 * 60 * 60 * 1000) {
			retryDelayMs = (long) (16 * 60 * 60 * 1000);
		}
		Log.d("donglePay", String.format(Locale.US, "delaying payment send for %.1f minutes",
				retryDelayMs / 1000 / 60f));
		// RTC does not wake the device, so a retry due during sleep fires at the next wake-up.
		alarmMgr.set(AlarmManager.RTC, System.currentTimeMillis() + retryDelayMs, retryIntent);

	}

	public void reset() {
		retryDelayMs = 0;
	}

}
