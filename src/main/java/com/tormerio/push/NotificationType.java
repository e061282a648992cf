/*
 * Push delivery kinds, selected by the ordinal carried in the AlertType string.
 */
package com.tormerio.push;

enum NotificationType
{
	HSPUSH_NOTIFICATION, 
	HSPUSH_ALERT, 
	HSPUSH_REDIRECT
}
