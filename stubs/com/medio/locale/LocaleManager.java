// Replacement for com.medio.locale, which is not served here: nothing stores a language, so the system's is used.
package com.medio.locale;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.Locale;

public class LocaleManager
{
    public static String getLanguage(Context context)
    {
        return Resources.getSystem().getConfiguration().locale.getLanguage();
    }

    public static String getCountry(Context context)
    {
        return getSystemCountry(context);
    }

    public static String getSystemCountry(Context context)
    {
        return Resources.getSystem().getConfiguration().locale.getCountry();
    }

    public static Context updateConfig(Context context, String language)
    {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(new Locale(language, getCountry(context)));
        return context.createConfigurationContext(config);
    }

    public static void updateConfig(Context context, Configuration config)
    {
        config.setLocale(new Locale(getLanguage(context), getCountry(context)));
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    public static void setLayoutDirection(Activity activity, String language)
    {
        activity.getWindow().getDecorView().setLayoutDirection(TextUtils.getLayoutDirectionFromLocale(new Locale(language)));
    }
}
