/*
 * Mirrors flash changes on the scan fragment's flashlightMask view, and when the preview surface
 * is destroyed hides the mark and resets the fragment's flashState to its unset value.
 */
package com.dranoria.ui.scan;

import android.view.View;

import com.tormerio.flashlight.FlashlightListener;

/**
 * Keeps the scan page's flashlight mark and state in step with the flash.
 */
class FlashlightStateListener implements FlashlightListener {

    private final ScanFragment fragment;

    FlashlightStateListener(ScanFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onFlashEnabled() {
        fragment.flashlightMask.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFlashDisabled() {
        fragment.flashlightMask.setVisibility(View.GONE);
    }

    /**
     * Surface creation and size changes need no response.
     */
    @Override
    public void onSurfaceCreated() {
    }

    @Override
    public void onSurfaceChanged() {
    }

    @Override
    public void onSurfaceDestroyed() {
        fragment.flashlightMask.setVisibility(View.GONE);
        fragment.flashState = fragment.unset;
    }
}
