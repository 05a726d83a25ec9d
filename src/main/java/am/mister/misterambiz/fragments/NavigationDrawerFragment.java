/*
 * Holds the main screen's drawer contents: it shows the stored name and address, offers logout and
 * diagnostics entries, and binds two switches to the notification_enable and sound_enable
 * preferences. Logout clears preferences except username and password, calls stop on the hosting
 * MainActivity and restarts sign-in in a fresh task. The notification switch also starts or stops
 * work on MainActivity, so this fragment must be hosted by MainActivity or the casts fail.
 */
package am.mister.misterambiz.fragments;

import am.mister.misterambiz.MainActivity;
import am.mister.misterambiz.MisterAmApplication;
import am.mister.misterambiz.R;
import am.mister.misterambiz.SignInActivity;
import am.mister.misterambiz.diagnostics.DiagnosticsActivity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

public class NavigationDrawerFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        final TextView nameTextView = view.findViewById(R.id.nameTextView);
        final TextView addressTextView = view.findViewById(R.id.addressTextView);
        final SwitchCompat notificationSwitch = view.findViewById(R.id.notificationSwitch);
        final SwitchCompat soundSwitch = view.findViewById(R.id.soundSwitch);

        view.findViewById(R.id.logoutItem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final SharedPreferences sharedPreferences = MisterAmApplication.getInstance().getAppSharedPreferences();

                // Read before clear removes them, and restored only when both were present, so a
                // half-stored pair is dropped entirely. The token and entity data are not kept, so
                // the sign-in screen's startup check fails and shows the form.
                final String username = sharedPreferences.getString("username", null);
                final String password = sharedPreferences.getString("password", null);

                sharedPreferences.edit().clear().apply();
                if (username != null && password != null) {
                    sharedPreferences.edit().putString("username", username).apply();
                    sharedPreferences.edit().putString("password", password).apply();
                }

                ((MainActivity) getActivity()).stop();

                // CLEAR_TASK with NEW_TASK removes MainActivity from the back stack, so back
                // cannot return to it after logout.
                final Intent intent = new Intent(getActivity(), SignInActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        view.findViewById(R.id.diagnosticsItem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opened on top of the current task, so back returns to the main screen.
                final Intent intent = new Intent(getActivity(), DiagnosticsActivity.class);
                startActivity(intent);
            }
        });

        final SharedPreferences sharedPreferences = MisterAmApplication.getInstance().getAppSharedPreferences();

        final String name = sharedPreferences.getString("name", "");
        final String address = sharedPreferences.getString("address", "");
        // Both flags default to true when unset, the same defaults the diagnostics screen uses.
        final boolean notification = sharedPreferences.getBoolean("notification_enable", true);
        final boolean sound = sharedPreferences.getBoolean("sound_enable", true);

        nameTextView.setText(name);
        addressTextView.setText(address);

        // setChecked runs before the listener is attached, so restoring the stored state does not
        // fire onCheckedChanged. If it did, every drawer creation would rewrite the flag and call
        // start or stop.
        notificationSwitch.setChecked(notification);
        notificationSwitch.setOnCheckedChangeListener(this);

        soundSwitch.setChecked(sound);
        soundSwitch.setOnCheckedChangeListener(this);

        return view;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        final SharedPreferences sharedPreferences = MisterAmApplication.getInstance().getAppSharedPreferences();
        switch (compoundButton.getId()) {
            case R.id.notificationSwitch: {
                sharedPreferences.edit().putBoolean("notification_enable", isChecked).apply();

                if (isChecked) {
                    ((MainActivity) getActivity()).start();
                } else {
                    ((MainActivity) getActivity()).stop();
                }

                break;
            }
            case R.id.soundSwitch: {
                // The sound switch only updates its flag; nothing is started or stopped here.
                sharedPreferences.edit().putBoolean("sound_enable", isChecked).apply();
                break;
            }
        }
    }

    public void setUpDrawerLayout(DrawerLayout drawerLayout) {

    }
}
