// Stand-in for an ad SDK (no ad server here): it answers as a network with no fill would.
package com.appnext.base;

import android.content.Context;

public class Appnext {
    public static void init(Context context) {
    }
}
