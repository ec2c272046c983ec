// Stand-in for the ad service's InterstitialAd, which no registry here serves: an empty class so
// that MainActivity's field compiles. It shows no ads.
package com.google.android.gms.ads;

/**
 * Empty here, unlike the ads library's class, which loads and shows ads.
 */
public class InterstitialAd {
}
