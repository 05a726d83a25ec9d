/*
 * Unit tests under Robolectric for ApiEndpoints and AppUtils: the URL builders checked against
 * TestBackend.HOST, hasNetworkConnection with faked network info, and entities parsed from JSON
 * and saved into the app's preferences.
 */
package am.mister.misterambiz;

import static android.net.ConnectivityManager.TYPE_ETHERNET;
import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import am.mister.misterambiz.utils.ApiEndpoints;
import am.mister.misterambiz.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * Shadow of the system ConnectivityManager; the network test sets it before calling network().
     */
    private ShadowConnectivityManager connectivity;

    private void network(int type, boolean connected) {
        // Builds a NetworkInfo of the given type with sub-type 0, marked available, and connected
        // or not as asked.
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
        // The type name is filled in by reflection so the info reports the platform's name for its
        // type.
        ReflectionHelpers.setField(info, "mTypeName", ConnectivityManager.getNetworkTypeName(type));
        connectivity.setNetworkInfo(type, info);
    }

    @Test
    public void endpointsFillTheirSlotsInOrder() {
        // Reading HOST starts the backend and sets the host property before ApiEndpoints is first
        // used.
        String host = TestBackend.HOST;
        assertEquals(host + "sign-in", ApiEndpoints.getSignInUrl());
        assertEquals(host + "company-events/7?accessToken=abc", ApiEndpoints.getCompanyEventsUrl("7", "abc"));
        assertEquals(host + "courier-events/7?accessToken=abc", ApiEndpoints.getCourierEventsUrl("7", "abc"));
        // A null token is expected as the literal text null in the query.
        assertEquals(host + "delivery-events/7?accessToken=null", ApiEndpoints.getDeliveryEventsUrl("7", null));
        // The filtered form adds the courier name as a second query parameter.
        assertEquals(host + "delivery-events/7?accessToken=abc&courier=Aram",
                ApiEndpoints.getDeliveryFilteredEventsUrl("7", "abc", "Aram"));
    }

    @Test
    public void networkConnectionCountsOnlyConnectedWifiOrMobile() {
        Context context = MisterAmApplication.getInstance();
        connectivity = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Disconnected wifi and mobile with connected ethernet must count as no connection, so
        // only wifi and mobile are considered.
        network(TYPE_WIFI, false);
        network(TYPE_MOBILE, false);
        network(TYPE_ETHERNET, true);
        assertFalse(AppUtils.hasNetworkConnection(context));

        // Either one connected is enough.
        network(TYPE_MOBILE, true);
        assertTrue(AppUtils.hasNetworkConnection(context));
        network(TYPE_MOBILE, false);
        network(TYPE_WIFI, true);
        assertTrue(AppUtils.hasNetworkConnection(context));
    }

    @Test
    public void parsedEntitiesAreSavedWithTheirType() throws JSONException {
        AppUtils utils = AppUtils.getInstance();
        // The JSON has no phone key, so parsing must throw rather than fill in a default.
        assertThrows(JSONException.class, () -> utils.getCourierFromJSON(
                new JSONObject("{\"id\": 4, \"name\": \"Aram\", \"callSign\": \"A-4\", \"url\": \"u\"}")));

        SharedPreferences preferences = MisterAmApplication.getInstance().getAppSharedPreferences();
        // The numeric id 5 is expected back as the string "5", with entity_type delivery.
        utils.saveEntityToStorage(utils.getDeliveryFromJSON(
                new JSONObject("{\"id\": 5, \"name\": \"Fast\", \"url\": \"u\"}")), preferences);
        assertEquals("5", preferences.getString("id", null));
        assertEquals("delivery", preferences.getString("entity_type", null));
        // No address key is written for a delivery.
        assertNull(preferences.getString("address", null));
    }
}
