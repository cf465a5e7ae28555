// Replacement for the exception logger com.medio.catchexception, which is not served here.
package com.medio.catchexception;

import android.util.Log;

public class CatchException
{
    public static void logException(Throwable throwable)
    {
        Log.e("CatchException", "Caught exception", throwable);
    }
}
