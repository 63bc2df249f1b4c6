package com.jalnodor.megapos.gui;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.jalnodor.megapos.R;
import com.jalnodor.megapos.biz.IBizManager;
import com.jalnodor.megapos.gui.util.Notification.NotificationType;

/**
 * Base of the screens shown after log-in: the business manager that the subclass sets before
 * onCreate, system notifications and the progress view.
 */
public class MainActivity extends AppCompatActivity
{
	private static final String CHANNEL_ID = "megapos";

	protected IBizManager bizMgr;

	/**
	 * Id of the next error or time-out notification. Success notifications use 0.
	 */
	protected int ntfId = 1;

	/**
	 * Posts a system notification; the type chooses its icon.
	 */
	protected void notify(Context context, NotificationType type, int id, String contentTitle,
			String title, String ticker, String contentText)
	{
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		android.app.Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new android.app.Notification.Builder(context, CHANNEL_ID);
		}
		else
			builder = new android.app.Notification.Builder(context);

		int icon = type == NotificationType.ok ? android.R.drawable.ic_dialog_info
				: type == NotificationType.warning ? android.R.drawable.ic_dialog_alert
				: android.R.drawable.stat_notify_error;
		builder.setSmallIcon(icon)
				.setContentTitle(contentTitle)
				.setSubText(title)
				.setTicker(ticker)
				.setContentText(contentText)
				.setStyle(new android.app.Notification.BigTextStyle().bigText(contentText))
				.setAutoCancel(true);
		manager.notify(id, builder.build());
	}

	/**
	 * Shows the progress view and hides the form, or the reverse.
	 */
	public void showProgress(boolean show, Context context, View progressView, View formView)
	{
		progressView.setVisibility(show ? View.VISIBLE : View.GONE);
		formView.setVisibility(show ? View.GONE : View.VISIBLE);
	}
}
