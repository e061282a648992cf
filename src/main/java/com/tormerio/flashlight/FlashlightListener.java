/*
 * An interface with only void callbacks: implementers react to the flash being turned on or off
 * and to the preview surface being created, changed or destroyed.
 */
package com.tormerio.flashlight;

/**
 * Told by FlashlightManager when the flash changes and when its preview surface changes.
 */
public interface FlashlightListener {
	void onFlashEnabled();

	void onFlashDisabled();

	void onSurfaceCreated();

	void onSurfaceChanged();

	void onSurfaceDestroyed();
}
