/*
 * Output buffer and fill count shared by Base64 coders.
 */
package com.tormerio.analytics;

/**
 *  Output state shared by Base64 coders.
 */
abstract class Base64Coder {
   
    public byte[] output;

    public int outputLength;

}
