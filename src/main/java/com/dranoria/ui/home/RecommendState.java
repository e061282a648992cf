/*
 * Loading states of the home screen's recommendations section.
 */
package com.dranoria.ui.home;

enum RecommendState {
    recommendLoading,
    recommendNoConnection,
    recommendLoadingSuccess,
    recommendNoResult
}
