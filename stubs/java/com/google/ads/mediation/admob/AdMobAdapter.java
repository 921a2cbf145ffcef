package com.google.ads.mediation.admob;

/**
 * Stand-in for the Google Mobile Ads SDK's AdMob adapter, which no registry here serves. The app
 * only names the class as the key of its network extras.
 */
public class AdMobAdapter {
}
