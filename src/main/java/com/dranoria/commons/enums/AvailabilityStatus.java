/*
 * Three availability states; ordinals follow declaration order, starting at zero.
 */
package com.dranoria.commons.enums;

public enum AvailabilityStatus {
    available,
    notAvailable,
    checkForAvailability
}
