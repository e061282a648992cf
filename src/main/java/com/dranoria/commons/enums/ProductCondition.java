/*
 * Three product condition filters: all, brand new, or used only.
 */
package com.dranoria.commons.enums;

public enum ProductCondition {
    HSBarcodeProductConditionAll,
    HSBarcodeProductConditionBrandNew,
    HSBarcodeProductConditionUsed
}
