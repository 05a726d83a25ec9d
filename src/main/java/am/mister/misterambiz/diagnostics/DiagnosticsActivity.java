/*
 * Shows a read-only diagnostics screen with the app and Android versions, device model, system and
 * in-app notification state, sound and do-not-disturb state, the stored account, name and company
 * address, and the current time. onCreate sets up the toolbar with a back arrow and loads the
 * application's shared preferences into a field. It then fills each text view once by calling the
 * show methods in sequence, so values do not refresh while the screen stays open. The in-app
 * notification and sound flags use the same keys the navigation drawer's switches write.
 */
package am.mister.misterambiz.diagnostics;

import am.mister.misterambiz.MisterAmApplication;
import am.mister.misterambiz.R;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DiagnosticsActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate before any show method runs; every method that reads preferences
     * depends on that order.
     */
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnostics);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Guarded so the up arrow is configured only when an action bar exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        }

        sharedPreferences = MisterAmApplication.getInstance().getAppSharedPreferences();

        showTitle();
        showProjectName();
        showAppVersion();
        showAndroidVersion();
        showSystemNotificationsStatus();
        showAppNotificationsStatus();
        showDeviceInfo();
        showSoundStatus();
        showDndStatus();
        showCompanyAddress();
        showCurrentTime();
    }

    private void showTitle() {
        // Falls back to an empty title when no name is stored.
        setTitle(sharedPreferences.getString("name", ""));
    }

    private void showProjectName() {
        final TextView textView = findViewById(R.id.text_project_name);
        textView.setText(sharedPreferences.getString("account", ""));
    }

    private void showAppVersion() {
        final TextView textView = findViewById(R.id.text_app_version);
        // The app version is a fixed value in this call, formatted through the same version string
        // resource used for the Android release below.
        textView.setText(getString(R.string.version, "1.1.3", 13));
    }

    private void showDeviceInfo() {
        String deviceInfo = Build.MANUFACTURER + " " + Build.MODEL;

        final TextView textView = findViewById(R.id.text_device);
        textView.setText(deviceInfo);
    }

    private void showAndroidVersion() {
        // A null release becomes UNKNOWN; the SDK level is shown alongside it through the same
        // format resource.
        String verRelease = Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "UNKNOWN";

        final TextView textView = findViewById(R.id.text_android_version);
        textView.setText(getString(R.string.version, verRelease, Build.VERSION.SDK_INT));
    }

    private void showSystemNotificationsStatus() {
        String systemNotificationsState = areNotificationsEnabled() ? "On" : "Off";

        final TextView textView = findViewById(R.id.text_system_notifications);
        textView.setText(systemNotificationsState);
    }

    private void showAppNotificationsStatus() {
        // Defaults to true, matching the drawer switch's default, so a fresh install shows On.
        String state = sharedPreferences.getBoolean("notification_enable", true) ? "On" : "Off";

        final TextView textView = findViewById(R.id.text_app_notifications);
        textView.setText(state);
    }

    private void showSoundStatus() {
        String state = sharedPreferences.getBoolean("sound_enable", true) ? "On" : "Off";

        final TextView textView = findViewById(R.id.text_sound);
        textView.setText(state);
    }

    private void showDndStatus() {
        String dndStateMessage = "UNKNOWN";

        // Settings.Global requires API 17, so older devices keep UNKNOWN.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                // If the setting is absent, SettingNotFoundException is caught below and the text
                // stays UNKNOWN. Values other than 0 to 3 also leave UNKNOWN because the switch
                // has no default branch.
                final int dndState = Settings.Global.getInt(getContentResolver(), "zen_mode");
                switch (dndState) {
                    case 0: {
                        dndStateMessage = "Off";
                        break;
                    }
                    case 1: {
                        dndStateMessage = "On, priority only";
                        break;
                    }
                    case 2: {
                        dndStateMessage = "On, total silence";
                        break;
                    }
                    case 3: {
                        dndStateMessage = "On, alarms only";
                        break;
                    }
                }
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }

        final TextView textView = findViewById(R.id.text_dnd);
        textView.setText(dndStateMessage);
    }

    private void showCompanyAddress() {
        String companyAddress = sharedPreferences.getString("address", "");

        final TextView textView = findViewById(R.id.text_company_address);
        textView.setText(companyAddress);
    }

    private void showCurrentTime() {
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();
        // Pattern is 24-hour hours and minutes followed by day, month and four-digit year, using
        // the default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd.MM.yyyy");

        final TextView textView = findViewById(R.id.text_current_time);
        textView.setText(sdf.format(date));
    }

    /**
     * On Android O and later, this returns false if the app's notifications are off or if any
     * single channel is blocked with importance none. For example, three channels with one blocked
     * report Off. With no channels, the app-level setting decides. Before O, it delegates to
     * NotificationManagerCompat.
     */
    private boolean areNotificationsEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (!notificationManager.areNotificationsEnabled()) {
                return false;
            }

            List<NotificationChannel> channels = notificationManager.getNotificationChannels();
            for (NotificationChannel channel : channels) {
                if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    return false;
                }
            }

            return true;
        } else {
            return NotificationManagerCompat.from(this).areNotificationsEnabled();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // The toolbar up arrow arrives as android.R.id.home. It is handled as a back press and
        // consumed by returning true.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
