/*
 * The two labels SelectAllAdapter can offer: select all or deselect all.
 */
package com.dranoria.ui.helper;

public enum SelectMode
{
    SELECTALL,
    DESELECTALL
}
