/*
 * Names the HTTP request methods available in this package.
 */
package com.tormerio.http;

public enum HttpMethod {
    GET, POST, HEAD, PUT, DELETE
}
