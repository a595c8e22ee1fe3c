// Stand-in for an ad SDK (no ad server here): it answers as a network with no fill would.
package com.tapdaq.sdk.common;

public class TMAdError {
    private final String message;

    public TMAdError(String message) {
        this.message = message;
    }

    public String getErrorMessage() {
        return message;
    }
}
