package am.mister.misterambiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Starts the backend stand-in of stubs/ once a run; HOST is to be read before ApiEndpoints is used. */
final class TestBackend {

    static final String HOST = start();

    private static String start() {
        try {
            if (System.getProperty("misterambiz.host") == null) {
                int port = (int) Class.forName("Backend").getMethod("start", int.class, String.class)
                        .invoke(null, 0, "stubs/accounts.txt");
                System.setProperty("misterambiz.host", "http://localhost:" + port + "/mobile-api/");
            }
            return System.getProperty("misterambiz.host");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Fills in the sign-in screen as a user does (account "demo") and taps the button. */
    static SignInActivity signIn(String username, String password) {
        assertTrue(HOST.startsWith("http://localhost:"));
        SignInActivity activity = Robolectric.setupActivity(SignInActivity.class);
        ((TextView) activity.findViewById(R.id.input_username)).setText(username);
        ((TextView) activity.findViewById(R.id.input_password)).setText(password);
        ((TextView) activity.findViewById(R.id.input_account)).setText("demo");
        activity.findViewById(R.id.btn_sign_in).performClick();
        return activity;
    }

    static void addOrder(String type, String id) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(HOST + "orders/" + type + "/" + id).openConnection();
        connection.setRequestMethod("POST");
        assertEquals(201, connection.getResponseCode());
    }

    /** Runs the main looper until the condition holds, for 10 seconds at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Lets an answer that is on its way arrive. */
    static void settle() throws InterruptedException {
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
