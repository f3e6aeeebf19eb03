/*
 * Saves and reads string and integer settings in the per-user java.util.prefs node for this
 * class's package, so values persist between runs. Keys that were never set read back as 0 or an
 * empty string.
 */
package com.syvedor.quantumedenschat;

import java.util.prefs.Preferences;

public class JavaPrefs {


    public void setPreferencesString(String key,String str){
        Preferences prefs = Preferences.userNodeForPackage(this.getClass());
        prefs.put(key,str);
    }

    public void setPreferencesInt(String key,int integer){
        Preferences prefs = Preferences.userNodeForPackage(this.getClass());
        prefs.putInt(key,integer);
    }

    public int getPreferenceInt(String key) {
        Preferences prefs = Preferences.userNodeForPackage(this.getClass());
        return prefs.getInt(key, 0);
    }

    public String getPreference(String key){
        Preferences prefs = Preferences.userNodeForPackage(this.getClass());
        return prefs.get(key,"");
    }
}
