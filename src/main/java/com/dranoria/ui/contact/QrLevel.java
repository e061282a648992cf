/*
 * Two-value level enum; QrTypeFragment resets its level field to LEVEL1.
 */
package com.dranoria.ui.contact;

public enum QrLevel {
	LEVEL1, LEVEL2
}
