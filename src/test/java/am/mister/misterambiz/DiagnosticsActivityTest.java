/*
 * Checks in Robolectric that the diagnostics screen shows the kept entity and settings. A company
 * is saved through AppUtils together with an account and sound turned off, then the screen is
 * opened and each text view is compared.
 */
package am.mister.misterambiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.TextView;

import am.mister.misterambiz.diagnostics.DiagnosticsActivity;
import am.mister.misterambiz.pojo.Company;
import am.mister.misterambiz.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsActivityTest {

    /**
     * Reads a view's text by id; the cast assumes the id names a TextView.
     */
    private static String text(DiagnosticsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheKeptCompanyAndVersionsAndGoesBack() {
        SharedPreferences preferences = MisterAmApplication.getInstance().getAppSharedPreferences();
        AppUtils.getInstance().saveEntityToStorage(new Company("1", "Cafe One", "1 Abovyan St", "u"), preferences);
        // notification_enable is left unset, so the screen is expected to show On by default,
        // while sound is stored as false and should show Off.
        preferences.edit().putString("account", "demo").putBoolean("sound_enable", false).apply();

        DiagnosticsActivity activity = Robolectric.setupActivity(DiagnosticsActivity.class);

        assertEquals("Cafe One", activity.getTitle().toString());
        assertEquals("demo", text(activity, R.id.text_project_name));
        assertEquals("1.1.3 (13)", text(activity, R.id.text_app_version));
        assertEquals("1 Abovyan St", text(activity, R.id.text_company_address));
        assertEquals("On", text(activity, R.id.text_app_notifications));
        assertEquals("Off", text(activity, R.id.text_sound));
        assertTrue(text(activity, R.id.text_android_version).endsWith(" (35)"));
        // The time is matched only by its pattern, hours:minutes then day.month.year, because it
        // comes from the real clock.
        assertTrue(text(activity, R.id.text_current_time).matches("\\d\\d:\\d\\d \\d\\d\\.\\d\\d\\.\\d{4}"));

        // The home item is the action bar's up button; clicking it must finish the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
