/*
 * Names the two app moments at which an alert may be checked.
 */
package com.tormerio.alert;

public enum AlertTrigger {
    ApplicationStart, ApplicationEnd
}
