/*
 * Declares three package-private scan states: preview, success and done.
 */
package com.dranoria.zxingscan.decode;

enum ScanState {
    PREVIEW,
    SUCCESS,
    DONE
}
