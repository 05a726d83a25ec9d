/*
 * Shows the signed-in entity's page in a WebView and, while notifications are on, asks the backend
 * every 30 seconds for new events, notifying and reloading the page when any arrive. A Runnable on
 * a main-looper Handler reschedules itself and then sends a GET through ApiQueries. A non-empty
 * JSON array in the answer is posted as a NewOrderEvent on the default EventBus, which delivers it
 * on the main thread to onNewOrderEvent. The started flag is read when an answer lands, so an
 * answer arriving after stop() gives no notification. onCreate registers with the bus before
 * start(), and onDestroy stops before unregistering.
 */
package am.mister.misterambiz;

import am.mister.misterambiz.fragments.NavigationDrawerFragment;
import am.mister.misterambiz.network.ApiQueries;
import am.mister.misterambiz.utils.ApiEndpoints;
import am.mister.misterambiz.utils.NewOrderEvent;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity extends AppCompatActivity {

    /**
     * Poll period in milliseconds: 30 * 1000 gives 30 seconds between asks.
     */
    private static final long EVENTS_INTERVAL = 30 * 1000;
    /**
     * Two channel ids are needed because on Android 8 and later a channel's sound is fixed once
     * created, so switching sound on or off must pick a different channel.
     */
    private static final String ORDERS_CHANNEL = "orders";
    private static final String ORDERS_SILENT_CHANNEL = "orders_silent";

    /**
     * Bound to the main looper, so eventsRunnable and the Volley answers both run on the UI thread
     * and share started and webView without locks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SharedPreferences sharedPreferences;
    private WebView webView;
    /**
     * True between start() and stop(); each answer checks it before posting an event.
     */
    private boolean started;
    /**
     * Incremented before each notify, so each notification gets a new id (1, 2, ...) and none
     * replaces an earlier one.
     */
    private int notificationId;

    private final Runnable eventsRunnable = new Runnable() {
        @Override
        public void run() {
            // Rescheduling comes first, so a failed or unparsable answer never ends the polling;
            // stop() removes this pending post.
            handler.postDelayed(this, EVENTS_INTERVAL);
            ApiQueries.getInstance().getEvents(getEventsUrl(), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        // Only a non-empty array counts: an answer of [] has length 0 and nothing
                        // happens.
                        if (started && new JSONArray(response).length() > 0) {
                            EventBus.getDefault().post(new NewOrderEvent());
                        }
                    } catch (JSONException e) {
                        // A malformed body is only logged; the next ask is already scheduled.
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // no new orders this time; the next ask follows in EVENTS_INTERVAL
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        sharedPreferences = MisterAmApplication.getInstance().getAppSharedPreferences();
        webView = findViewById(R.id.web_view);
        // Loads the page URL kept under "url" when the session was stored.
        webView.loadUrl(sharedPreferences.getString("url", ""));

        final NavigationDrawerFragment navigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        navigationDrawerFragment.setUpDrawerLayout(findViewById(R.id.drawer_layout));

        // Registered before start() so the first answer's event already has a subscriber.
        EventBus.getDefault().register(this);
        // Polling is on by default when the preference was never set.
        if (sharedPreferences.getBoolean("notification_enable", true)) {
            start();
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing started and the pending post first means an answer still in flight posts
        // nothing once the activity is gone.
        stop();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void start() {
        // Removing any pending run keeps a repeated start() from creating two polling loops; the
        // first ask then goes out at once rather than after 30 seconds.
        handler.removeCallbacks(eventsRunnable);
        started = true;
        handler.post(eventsRunnable);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(eventsRunnable);
    }

    /**
     * Picks the events endpoint by the stored entity_type: "courier" and "delivery" get their own
     * URLs, and any other value, or none (default "company"), gets the company URL.
     */
    private String getEventsUrl() {
        final String id = sharedPreferences.getString("id", null);
        final String accessToken = sharedPreferences.getString("accessToken", null);
        final String entityType = sharedPreferences.getString("entity_type", "company");
        if (entityType.equals("courier")) {
            return ApiEndpoints.getCourierEventsUrl(id, accessToken);
        } else if (entityType.equals("delivery")) {
            return ApiEndpoints.getDeliveryEventsUrl(id, accessToken);
        }
        return ApiEndpoints.getCompanyEventsUrl(id, accessToken);
    }

    /**
     * Runs on the main thread, as the WebView and notification calls require.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewOrderEvent(NewOrderEvent event) {
        showNotification();
        webView.reload();
    }

    private void showNotification() {
        final boolean sound = sharedPreferences.getBoolean("sound_enable", true);
        final String channelId = sound ? ORDERS_CHANNEL : ORDERS_SILENT_CHANNEL;
        final NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26; creating one whose id already exists keeps its first
        // settings, so calling this for each notification does not change an existing channel's
        // sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(channelId,
                    getString(sound ? R.string.orders_channel : R.string.orders_silent_channel),
                    NotificationManager.IMPORTANCE_DEFAULT);
            if (!sound) {
                // A null sound makes the silent channel play nothing.
                channel.setSound(null, null);
            }
            notificationManager.createNotificationChannel(channel);
        }

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(getString(R.string.new_order))
                .setAutoCancel(true);
        // Before Android 8 the channel is ignored, so sound is requested on the notification
        // itself.
        if (sound) {
            builder.setDefaults(Notification.DEFAULT_SOUND);
        }
        notificationManager.notify(++notificationId, builder.build());
    }
}
