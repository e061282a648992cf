/*
 * Holds the single AppStats instance, created when this class initializes.
 */
package com.tormerio.session;

class InstanceHolder {
    static final AppStats instance = new AppStats();
}
