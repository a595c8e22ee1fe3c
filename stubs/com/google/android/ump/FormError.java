// Stand-in for an ad SDK (no ad server here): it answers as a network with no fill would.
package com.google.android.ump;

public class FormError {
    public String getMessage() {
        return "No consent form";
    }
}
