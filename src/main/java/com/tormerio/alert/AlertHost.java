/*
 * Marker interface with no methods, implemented by AlertManager and passed to the dialogs.
 */
package com.tormerio.alert;

public interface AlertHost
{

}
