/*
 * Wraps one SharedPreferences file behind typed get and put methods and names the keys the app
 * stores values under. getInstance creates a shared instance over the private file "audioManager"
 * on first use and reuses it afterwards, so the Context is used only on that first call. Each put
 * opens an editor, writes one value and commits it synchronously before returning.
 */
package com.wr.compassvault.CompassUtils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {
    public static String answerKey = "key_ans";
    public static String consentCheckedKey = "key_consent_checked";
    public static String fakePasscodeKey = "key_fake_passcode";
    public static String fingerLockKey = "key_finger_lock";
    public static String firstTimeHintKey = "key_first_time_hint";
    public static String firstTimeKey = "key_first_time";
    static PreferenceStore instance = null;
    public static String likeUsCounterKey = "key_counter_for_like_us";
    public static String neverAskAgainKey = "key_never_ask_again";
    public static String passcodeKey = "key_passcode";
    public static String questionKey = "key_que";
    public static String signupDoneKey = "key_signup_done";
    public static String slideAnimKey = "key_slide_anim";
    public static String slideShowDurKey = "key_slide_show_dur";
    public static String videoPlayerKey = "key_videoplayer";
    private SharedPreferences prefs = null;

    /**
     * Public, so files with other names or modes can also be opened alongside the shared instance.
     */
    public PreferenceStore(Context context, String prefName, int mode) {
        this.prefs = context.getSharedPreferences(prefName, mode);
    }

    public static PreferenceStore getInstance(Context con) {
        if (instance == null) {
            instance = new PreferenceStore(con, "audioManager", Context.MODE_PRIVATE);
        }
        return instance;
    }

    public boolean getBoolean(String key, boolean defVal) {
        // Each getter returns defVal when the key is absent.
        return this.prefs.getBoolean(key, defVal);
    }

    public int getInt(String key, int defVal) {
        return this.prefs.getInt(key, defVal);
    }

    public String getString(String key, String defVal) {
        return this.prefs.getString(key, defVal);
    }

    public int putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putBoolean(key, value);
        // commit writes to disk before returning. Its result is ignored, and every put returns 0.
        editor.commit();
        return 0;
    }

    public int putInt(String key, int value) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putInt(key, value);
        editor.commit();
        return 0;
    }

    public int putString(String key, String value) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString(key, value);
        editor.commit();
        return 0;
    }
}
