/*
 * Writes a boolean, an integer and a string through one Preference and reads them through a second
 * instance, showing the values live in shared storage rather than in the object. It then clears
 * them and checks each getter's fallback value.
 */
package camera.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceTest {

    @Test
    public void keepsValuesUntilCleared() {
        Preference preference = new Preference(RuntimeEnvironment.getApplication());
        preference.setBoolean("flash", true);
        preference.setInteger("filter", 7);
        preference.setString("mode", "Photo");

        Preference reread = new Preference(RuntimeEnvironment.getApplication());
        assertTrue(reread.getBoolean("flash"));
        // Both integer getters return the stored 7, but after clearing their defaults differ: 0
        // and 4.
        assertEquals(7, (int) reread.getIntegerForFilter("filter"));
        assertEquals(7, (int) reread.getInteger("filter"));
        assertEquals("Photo", reread.getString("mode"));

        // Clearing through one instance empties what the other reads.
        reread.clearPrefrence();
        assertFalse(preference.getBoolean("flash"));
        assertEquals(0, (int) preference.getInteger("filter"));
        assertEquals(4, (int) preference.getIntegerForFilter("filter"));
        assertEquals("Video2Camera", preference.getString("mode"));
    }
}
