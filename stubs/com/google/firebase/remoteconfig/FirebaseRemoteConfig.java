// Replacement for Firebase Remote Config, which is not served here: values come from the app's defaults XML, and no server is asked.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.provider.FirebaseInitProvider;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig
{
    private static FirebaseRemoteConfig instance;
    private final Map<String, String> values = new HashMap<>();

    /**
     * Like the real SDK, this fails while Firebase's start-up provider has not run.
     */
    public static synchronized FirebaseRemoteConfig getInstance()
    {
        if (FirebaseInitProvider.getAppContext() == null)
            throw new IllegalStateException("FirebaseInitProvider has not run in this process");
        if (instance == null)
            instance = new FirebaseRemoteConfig();
        return instance;
    }

    /**
     * Ignores the settings; Firebase applies them and returns a Task.
     */
    public void setConfigSettingsAsync(FirebaseRemoteConfigSettings settings)
    {
    }

    /**
     * Reads &lt;defaultsMap&gt;&lt;entry&gt;&lt;key&gt;k&lt;/key&gt;&lt;value&gt;v&lt;/value&gt;&lt;/entry&gt;...
     */
    public void setDefaultsAsync(int resourceId)
    {
        XmlResourceParser parser = FirebaseInitProvider.getAppContext().getResources().getXml(resourceId);
        try
        {
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
            {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("key"))
                    key = parser.nextText();
                else if (event == XmlPullParser.START_TAG && parser.getName().equals("value"))
                    value = parser.nextText();
                else if (event == XmlPullParser.END_TAG && parser.getName().equals("entry"))
                {
                    values.put(key, value);
                    key = null;
                    value = null;
                }
            }
        }
        catch (XmlPullParserException | IOException e)
        {
            throw new IllegalStateException(e);
        }
        finally
        {
            parser.close();
        }
    }

    public boolean getBoolean(String key)
    {
        // Only "true", in any case, is true here; Firebase also accepts values such as 1, yes or
        // on.
        return Boolean.parseBoolean(values.get(key));
    }

    public long getLong(String key)
    {
        String value = values.get(key);
        // A non-numeric value throws NumberFormatException here; Firebase returns 0.
        return value == null ? 0 : Long.parseLong(value);
    }

    /**
     * There is no server, so nothing new is ever activated.
     */
    public Task<Boolean> fetchAndActivate()
    {
        return Tasks.forResult(false);
    }
}
