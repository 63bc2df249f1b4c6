/*
 * Checks the menu and the timeout warning shared by ChargeActivity, SalesReportActivity and
 * PurchasesSalesReportActivity under Robolectric. Each test first logs in through loggedIn. The
 * menu test opens ChargeActivity and clicks each item in turn. The timeout test builds every
 * screen while the socket from pointAtSilentServer is open, then reads the notification that
 * screen posted.
 */
package com.jalnodor.megapos.comercios.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.jalnodor.megapos.BackendTest;
import com.jalnodor.megapos.R;

import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends BackendTest
{
	/**
	 * A new ChargeActivity is set up for each item, so the started activity seen is the one from
	 * this click alone. The item must both start the target and finish the current screen, even
	 * when the target is ChargeActivity itself.
	 */
	private void assertMenuOpens(int item, Class<?> screen)
	{
		ChargeActivity activity = Robolectric.setupActivity(ChargeActivity.class);
		// idle() runs before the click, so work queued while the screen was created is processed
		// first.
		idle();
		shadowOf(activity).clickMenuItem(item);
		assertEquals(screen.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void menuOpensTheScreensAndExits() throws Exception
	{
		loggedIn("1001", "tienda1");
		assertMenuOpens(R.id.action_charge, ChargeActivity.class);
		assertMenuOpens(R.id.action_sales_report, SalesReportActivity.class);
		assertMenuOpens(R.id.action_purchases_sales_report, PurchasesSalesReportActivity.class);

		// Exit differs from the other items: it starts nothing and only finishes the screen.
		ChargeActivity activity = Robolectric.setupActivity(ChargeActivity.class);
		shadowOf(activity).clickMenuItem(R.id.action_exit);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void timeOutPostsTheWarningNotification() throws Exception
	{
		loggedIn("1001", "tienda1");
		// try-with-resources closes the socket after the loop, even when an assertion fails
		// partway.
		try (ServerSocket silent = pointAtSilentServer())
		{
			for (Class<? extends MainActivity> screen : Arrays.asList(ChargeActivity.class, SalesReportActivity.class, PurchasesSalesReportActivity.class))
			{
				MainActivity activity = Robolectric.setupActivity(screen);
				idle();
				NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
				// Id 1 is the notification id each screen is expected to use for the timeout
				// warning.
				Notification n = shadowOf(notifications).getNotification(1);
				// The screen's class name is the failure message, so a miss says which screen did
				// not post.
				assertNotNull(screen.getName(), n);
				assertEquals(android.R.drawable.ic_dialog_alert, n.getSmallIcon().getResId());
				assertEquals(activity.getString(R.string.RecMsg_Title_Timeout), n.extras.getString(Notification.EXTRA_TITLE));
				assertEquals(activity.getString(R.string.RecMsg_Text_Timeout), n.extras.getString(Notification.EXTRA_TEXT));
				// The notifications are cleared so the next screen cannot pass on one left by the
				// previous screen.
				notifications.cancelAll();
			}
		}
	}
}
