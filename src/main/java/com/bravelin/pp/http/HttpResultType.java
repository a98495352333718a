/*
 * Selects whether a 200 response body comes back as a String or as raw bytes.
 */
package com.bravelin.pp.http;

public enum HttpResultType {
    STRING, BYTES
}
