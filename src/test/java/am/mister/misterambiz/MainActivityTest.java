/*
 * Drives MainActivity end to end in Robolectric against the local HTTP backend that TestBackend
 * starts. Each test signs in through the real sign-in screen, then opens MainActivity on the
 * stored session. A poll is triggered by advancing the main looper 30 seconds, but Volley fetches
 * on another thread, so the tests wait with waitFor or settle before checking. Tests check the
 * loaded page and drawer, a notification and reload for a new order, the courier events URL, the
 * drawer switches, and logout keeping only the credentials.
 */
package am.mister.misterambiz;

import static am.mister.misterambiz.TestBackend.addOrder;
import static am.mister.misterambiz.TestBackend.settle;
import static am.mister.misterambiz.TestBackend.signIn;
import static am.mister.misterambiz.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import am.mister.misterambiz.diagnostics.DiagnosticsActivity;

import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The same store the app writes, so tests can read what the activity kept.
     */
    private final SharedPreferences preferences = MisterAmApplication.getInstance().getAppSharedPreferences();
    private final NotificationManager notificationManager = (NotificationManager)
            MisterAmApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    private ActivityController<MainActivity> controller;

    /** Signs in through SignInActivity against the stand-in, then opens the main screen it starts. */
    private MainActivity open(String username) throws InterruptedException {
        SignInActivity signInActivity = signIn(username, "secret");
        waitFor(() -> shadowOf(signInActivity).peekNextStartedActivity() != null);
        // Consumes the started intent so later getNextStartedActivity calls see only what
        // MainActivity starts.
        shadowOf(signInActivity).getNextStartedActivity();
        // setup() runs create, start and resume, so onCreate begins polling from the stored
        // preferences.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private static void nextAsk() {
        // Advances the main looper clock by one EVENTS_INTERVAL, running the pending poll once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    }

    private int notifications() {
        return shadowOf(notificationManager).size();
    }

    private Uri channelSound() {
        // Takes the first notification; its channel's sound tells the orders channel from the
        // silent one.
        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals("New order", notification.extras.getString(Notification.EXTRA_TITLE));
        return notificationManager.getNotificationChannel(notification.getChannelId()).getSound();
    }

    @After
    public void destroy() {
        if (controller != null) {
            // Destroying stops polling and unregisters from the default EventBus, so a later test
            // receives no events meant for this activity.
            controller.destroy();
        }
    }

    @Test
    public void showsTheKeptPageAndTheDrawer() throws Exception {
        MainActivity activity = open("one");

        assertEquals("https://backend.example/company/1",
                shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals("Cafe One", ((TextView) activity.findViewById(R.id.nameTextView)).getText().toString());
        assertEquals("1 Abovyan St", ((TextView) activity.findViewById(R.id.addressTextView)).getText().toString());
    }

    @Test
    public void newOrderShowsOneNotificationWithSoundAndReloadsThePage() throws Exception {
        MainActivity activity = open("one");
        // Added before the ask so the next poll returns a one-element array.
        addOrder("company", "1");
        nextAsk();
        waitFor(() -> notifications() == 1);

        assertNotNull(channelSound());
        // Exactly one reload, matching the single NewOrderEvent.
        assertEquals(1, shadowOf((WebView) activity.findViewById(R.id.web_view)).getReloadInvocations());
        // The backend removes orders when it returns them, so a second poll gets an empty array
        // and the count must stay at 1.
        nextAsk();
        settle();
        assertEquals(1, notifications());
    }

    @Test
    public void courierAsksItsOwnEvents() throws Exception {
        open("courier");
        // Signing in as courier stores entity_type courier, so only a poll of the courier events
        // URL sees this order.
        addOrder("courier", "4");
        nextAsk();
        waitFor(() -> notifications() == 1);
    }

    @Test
    public void switchesKeepTheirStateAndStopOrStartTheAsking() throws Exception {
        MainActivity activity = open("one");
        CompoundButton notificationSwitch = activity.findViewById(R.id.notificationSwitch);
        ((CompoundButton) activity.findViewById(R.id.soundSwitch)).setChecked(false);
        // Unchecking is expected to stop polling, so the order added below stays unasked.
        notificationSwitch.setChecked(false);
        assertFalse(preferences.getBoolean("sound_enable", true));
        assertFalse(preferences.getBoolean("notification_enable", true));

        addOrder("company", "1");
        nextAsk();
        settle();
        assertEquals(0, notifications());

        // Re-checking is expected to call start(), which asks at once without waiting 30 seconds;
        // the kept order then notifies.
        notificationSwitch.setChecked(true);
        waitFor(() -> notifications() == 1);
        // A null channel sound confirms the silent channel was used.
        assertNull(channelSound());
    }

    @Test
    public void diagnosticsOpensAndLogoutKeepsOnlyTheCredentials() throws Exception {
        MainActivity activity = open("one");
        activity.findViewById(R.id.diagnosticsItem).performClick();
        assertEquals(DiagnosticsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Read before logout because the kept password is not the typed text, so the expected map
        // must use this value.
        String password = preferences.getString("password", null);
        activity.findViewById(R.id.logoutItem).performClick();
        assertEquals(Map.of("username", "one", "password", password), preferences.getAll());
        assertEquals(SignInActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // With the session gone, a new sign-in screen must stay open rather than go to
        // MainActivity.
        assertNull(shadowOf(Robolectric.setupActivity(SignInActivity.class)).getNextStartedActivity());
    }
}
