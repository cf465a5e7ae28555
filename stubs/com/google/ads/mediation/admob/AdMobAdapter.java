// Plain stand-in for the Google Mobile Ads SDK, which is not rebuilt: the class that names the extras of a request.
package com.google.ads.mediation.admob;

public class AdMobAdapter
{
}
