/*
 * Prompt kinds; each picks the text and target of an action notification.
 */
package com.norderia.torvoDor.service;

public enum NotificationAction {
	Rate,
	Like,
	Share
}
