package com.ixterio.gotosleepbaby;

/**
 * Callback that NativeAdsHelper calls once when loading native ads ends, with or without ads.
 */
public interface AdsLoadListener
{
    void setOnLoadListener();
}
