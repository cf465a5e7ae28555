// Plain stand-in for the consent SDK (User Messaging Platform), which is not rebuilt: the listener told when a form closes.
package com.google.android.ump;

public interface ConsentForm
{
    interface OnConsentFormDismissedListener
    {
        void onConsentFormDismissed(FormError formError);
    }
}
