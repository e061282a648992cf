/*
 * Package-private enum with two list display constants, showLst and showMap.
 */
package com.dranoria.ui.detail;

enum ListMode {
    showLst, showMap
}
