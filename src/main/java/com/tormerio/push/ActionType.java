/*
 * Push actions; their ordinals are the numbers sent in the comma-separated Actions strings.
 */
package com.tormerio.push;

enum ActionType
{
	ActionOK, 
	ActionCancel, 
	ActionURL, 
	ActionRate, 
	ActionNotRate, 
	ActionDownload, 
	ActionMailTo, 
	ActionOpen
}
