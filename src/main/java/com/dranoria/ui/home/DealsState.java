/*
 * Loading states of the home screen's deals section.
 */
package com.dranoria.ui.home;

enum DealsState {
    dealsLoading,
    dealsNoConnection,
    dealsLoadingSuccess,
    dealsNoResult
}
