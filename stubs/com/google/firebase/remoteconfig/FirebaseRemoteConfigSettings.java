// Replacement for Firebase Remote Config's settings, which are not served here: nothing is fetched, so nothing is kept.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings
{
    public static class Builder
    {
        public Builder setMinimumFetchIntervalInSeconds(long seconds)
        {
            return this;
        }

        public FirebaseRemoteConfigSettings build()
        {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
