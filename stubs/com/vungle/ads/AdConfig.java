// Stand-in for Vungle's AdConfig.
package com.vungle.ads;

public class AdConfig {
}
