// Stand-in for an ad SDK (no ad server here): it answers as a network with no fill would.
package com.tapdaq.sdk;

public class TapdaqConfig {
}
