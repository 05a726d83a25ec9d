/*
 * Holds one Volley RequestQueue built on the application context and sends the app's two calls
 * through it: a form POST for sign-in and an uncached GET for events. Answers reach the caller's
 * listeners as raw strings; callers do their own parsing.
 */
package am.mister.misterambiz.network;

import am.mister.misterambiz.MisterAmApplication;
import am.mister.misterambiz.utils.ApiEndpoints;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

public class ApiQueries {

    private static ApiQueries instance;

    private final RequestQueue requestQueue;

    private ApiQueries() {
        // The application context lets the queue outlive any activity;
        // MisterAmApplication.onCreate must already have set the instance.
        requestQueue = Volley.newRequestQueue(MisterAmApplication.getInstance().getApplicationContext());
    }

    public static ApiQueries getInstance() {
        if (instance == null) {
            instance = new ApiQueries();
        }
        return instance;
    }

    public void signIn(final String username, final String password, final String account,
                       Response.Listener<String> listener, Response.ErrorListener errorListener) {
        requestQueue.add(new StringRequest(Request.Method.POST, ApiEndpoints.getSignInUrl(), listener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("username", username);
                params.put("password", password);
                params.put("account", account);
                return params;
            }
        });
    }

    public void getEvents(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        StringRequest request = new StringRequest(Request.Method.GET, url, listener, errorListener);
        // Caching is off so each poll reaches the server instead of replaying an earlier answer.
        request.setShouldCache(false);
        requestQueue.add(request);
    }
}
