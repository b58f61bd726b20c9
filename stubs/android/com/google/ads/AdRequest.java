// Stand-in for the ad network's request class (stubs/, see README): carries nothing.
package com.google.ads;

public class AdRequest {
}
