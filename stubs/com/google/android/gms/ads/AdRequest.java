// Stand-in for an ad SDK (no ad server here): it answers as a network with no fill would.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
