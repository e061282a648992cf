/*
 * Navigation targets and commands; jumpTo(FragmentType) acts only on DealsFragment.
 */
package com.dranoria.ui.helper;

public enum FragmentType {
    NullCommend,
    ScanFragment,
    HomeFragment,
    TitleSearchFragment,
    DealsFragment,
    Save
}
