// Stand-in for an ad SDK (no ad server here): it answers as a network with no fill would.
package com.appnext.core;

public enum AppnextAdCreativeType {
    STATIC,
    VIDEO
}
