// Plain stand-in for the Google Mobile Ads SDK, which is not rebuilt: the error type of full-screen ads (it carries nothing that the app reads).
package com.google.android.gms.ads;

public class AdError
{
}
