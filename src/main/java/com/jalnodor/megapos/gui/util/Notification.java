package com.jalnodor.megapos.gui.util;

/**
 * Kinds of notification that the screens post.
 */
public class Notification
{
	public enum NotificationType
	{
		ok,
		warning,
		error
	}
}
