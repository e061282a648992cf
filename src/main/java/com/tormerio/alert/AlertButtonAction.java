/*
 * Button behaviours; an action map's numeric Type is the ordinal here.
 */
package com.tormerio.alert;

enum AlertButtonAction
{
    OK,
    Cancel,
    GoToURL,
    Rate,
    DoNotRate,
    Download,
    HateAndEmailTo,
}
