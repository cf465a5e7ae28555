// Plain stand-in for the Google Mobile Ads SDK, which is not rebuilt: the error type of ad loads (it carries nothing that the app reads).
package com.google.android.gms.ads;

public class LoadAdError extends AdError
{
}
