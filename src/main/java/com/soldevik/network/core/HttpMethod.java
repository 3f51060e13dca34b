/*
 * HTTP verbs a Request can use; the OkHttp wrapper handles all four.
 */
package com.soldevik.network.core;

public enum HttpMethod {
    GET, POST, PUT, DELETE
}
