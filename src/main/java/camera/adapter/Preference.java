/*
 * Wraps one private SharedPreferences file in typed getters and setters. The constructor opens the
 * file and keeps a single editor, which every setter reuses. Each setter commits at once, so the
 * write is stored before it returns. Getters fall back to fixed defaults when a key is absent.
 */
package camera.adapter;

import android.content.Context;
import android.content.SharedPreferences;

public class Preference {

    // Shared preferences file name
    private static final String PREF_NAME = "my_preference";
    private int PRIVATE_MODE = Context.MODE_PRIVATE;
    private SharedPreferences pref;
    private SharedPreferences.Editor editor;

    /*
        *  CONSTRUCTOR
        *
        * @param context the callee activity's or application's
        */
    public Preference(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        // One editor serves all setters; because each put is followed immediately by commit, no
        // change is left pending between calls.
        editor = pref.edit();
    }

    public void setBoolean(String kName, Boolean kValue) {
        editor.putBoolean(kName, kValue);
        editor.commit();
    }

    public Boolean getBoolean(String kName) {
        return pref.getBoolean(kName, false);
    }

    public void setInteger(String kName, Integer kValue) {
        editor.putInt(kName, kValue);
        editor.commit();
    }

    public Integer getInteger(String kName) {
        return pref.getInt(kName, 0);
    }

    public Integer getIntegerForFilter(String kName) {
        // Unlike getInteger, an absent key yields 4 rather than 0; in the filter adapter's arrays,
        // position 4 is the "None" entry.
        return pref.getInt(kName, 4);
    }

    public void setString(String kName, String kValue) {
        editor.putString(kName, kValue);
        editor.commit();
    }

    public String getString(String kName) {

        // An absent key returns this fixed text rather than null.
        return pref.getString(kName, "Video2Camera");
    }

    /**
     * Removes every key in the shared file, not only keys written by this instance.
     */
    public void clearPrefrence() {
        editor.clear();
        editor.commit();
    }
}
