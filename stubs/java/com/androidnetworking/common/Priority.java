/*
 * Stand-in for the Fast Android Networking library (see com.androidnetworking.AndroidNetworking):
 * the request priority, of which the caller uses only MEDIUM.
 */
package com.androidnetworking.common;

public enum Priority {
    MEDIUM
}
