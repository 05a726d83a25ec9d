/*
 * Tests the sign-in screen against the local backend: routing on launch with a stored session,
 * what is kept after signing in with one company, the chooser for an account with several
 * companies, courier sign-in, and the error toast for a refused login or a user with no entities.
 * Each test signs in through TestBackend.signIn and waits with waitFor, because the Volley answer
 * arrives asynchronously.
 */
package am.mister.misterambiz;

import static am.mister.misterambiz.TestBackend.signIn;
import static am.mister.misterambiz.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    private final SharedPreferences preferences = MisterAmApplication.getInstance().getAppSharedPreferences();

    /**
     * Waits until the activity starts something, then consumes that intent and returns the started
     * class name.
     */
    private static String awaitStarted(SignInActivity activity) throws InterruptedException {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void launchStaysOnSignInUntilASessionIsStored() {
        // With empty preferences the screen stays put.
        assertNull(shadowOf(Robolectric.setupActivity(SignInActivity.class)).getNextStartedActivity());

        // Token, id and credentials together are expected to be enough for the next launch to go
        // straight to MainActivity.
        preferences.edit().putString("accessToken", "t").putString("id", "1")
                .putString("username", "one").putString("password", "secret").apply();
        assertEquals(MainActivity.class.getName(), shadowOf(Robolectric.setupActivity(SignInActivity.class))
                .getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void oneCompanyIsKeptAndOpensMain() throws Exception {
        assertEquals(MainActivity.class.getName(), awaitStarted(signIn("one", "secret")));

        Map<String, ?> kept = new HashMap<>(preferences.getAll());
        // The backend issues a random UUID, whose string form is 36 characters, so only the length
        // is checked.
        assertEquals(36, ((String) kept.remove("accessToken")).length());
        // The kept password must not contain the typed text.
        assertFalse(((String) kept.remove("password")).contains("secret"));
        // After removing token and password, the rest must match exactly, so no extra keys may be
        // kept.
        assertEquals(Map.of("username", "one", "account", "demo", "id", "1",
                "name", "Cafe One", "address", "1 Abovyan St", "url", "https://backend.example/company/1",
                "entity_type", "company"), kept);
    }

    @Test
    public void severalCompaniesOpenTheChooserAndThePickIsKept() throws Exception {
        SignInActivity activity = signIn("two", "secret");
        // Two companies must give a dialog instead of starting MainActivity.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = ((AlertDialog) dialog).getListView();

        assertEquals(activity.getString(R.string.choose_company),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Each item shows the name, then the address in brackets.
        assertEquals("Pizza Two (2 Tumanyan St)", list.getItemAtPosition(0));
        assertEquals("Grill Three (3 Sayat-Nova Ave)", list.getItemAtPosition(1));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Picking the second item must keep its id and only then open MainActivity.
        shadowOf(list).performItemClick(1);
        assertEquals(MainActivity.class.getName(), awaitStarted(activity));
        assertEquals("3", preferences.getString("id", null));
    }

    @Test
    public void courierOnlyKeepsTheCourier() throws Exception {
        awaitStarted(signIn("courier", "secret"));

        assertEquals("4", preferences.getString("id", null));
        assertEquals("courier", preferences.getString("entity_type", null));
    }

    @Test
    public void refusedLoginAndNoEntitiesShowIncorrectLogin() throws Exception {
        // A wrong password and a user with no entities must give the same toast and start nothing.
        for (String[] user : new String[][]{{"one", "wrong"}, {"none", "secret"}}) {
            // Reset so waitFor sees this round's toast and not the previous one.
            ShadowToast.reset();
            SignInActivity activity = signIn(user[0], user[1]);
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

            assertEquals(activity.getString(R.string.incorrect_login), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }
}
