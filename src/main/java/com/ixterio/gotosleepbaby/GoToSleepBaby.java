/*
 * Application class built on MultiDexApplication; both the constructor and onCreate only call
 * their superclass.
 */
package com.ixterio.gotosleepbaby;

import androidx.multidex.MultiDexApplication;

public class GoToSleepBaby extends MultiDexApplication
{
    public GoToSleepBaby()
    {
        super();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }
}
