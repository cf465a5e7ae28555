// Plain stand-in for the consent SDK (User Messaging Platform), which is not rebuilt: the request carries nothing that the stand-in reads.
package com.google.android.ump;

public class ConsentRequestParameters
{
    public static class Builder
    {
        public Builder setTagForUnderAgeOfConsent(boolean underAgeOfConsent)
        {
            return this;
        }

        public ConsentRequestParameters build()
        {
            return new ConsentRequestParameters();
        }
    }
}
