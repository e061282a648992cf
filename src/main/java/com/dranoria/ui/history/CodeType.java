/*
 * Names the two history tabs; each ordinal is compared with the pager's current page index.
 */
package com.dranoria.ui.history;

public enum CodeType
{
    BARCODE,
    QRCODE;

    private CodeType()
    {

    }

}
