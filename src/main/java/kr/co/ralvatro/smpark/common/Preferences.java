/*
 * Wraps the default SharedPreferences in a lazily created singleton holding a push registration
 * key, an app version code and a registration info string. getInstance keeps only the application
 * context. Getters return "" or -1 for a value never saved. Setters write with commit, which saves
 * synchronously before returning.
 */
package kr.co.ralvatro.smpark.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * SharedPreferences 클래스.
 *
 */
public class Preferences {

    private static Preferences instance;
    private static SharedPreferences preferences;

    private Preferences(Context context) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    public static Preferences getInstance(Context context) {
        if (instance == null) {
            instance = new Preferences(context.getApplicationContext());
        }
        return instance;
    }

    public String getPushRegKey() {
        return preferences.getString("key_reg_push_id", "");
    }

    public void setPushRegKey(String key) {
        preferences.edit().putString("key_reg_push_id", key).commit();
    }

    public int getVersion() {
        return preferences.getInt("key_reg_app_ver", -1);
    }

    public void setVersion(int verCd) {
        preferences.edit().putInt("key_reg_app_ver", verCd).commit();
    }

    public String getRegInfo() {
        return preferences.getString("key_reg_info_id", "");
    }

    public void setRegInfo(String regInfo) {
        preferences.edit().putString("key_reg_info_id", regInfo).commit();
    }
}
