package am.mister.misterambiz;

import static am.mister.misterambiz.TestBackend.signIn;
import static am.mister.misterambiz.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    private final SharedPreferences preferences = MisterAmApplication.getInstance().getAppSharedPreferences();

    private static Intent awaitStarted(SignInActivity activity) throws InterruptedException {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launchStaysOnSignInUntilASessionIsStored() {
        assertNull(shadowOf(Robolectric.setupActivity(SignInActivity.class)).getNextStartedActivity());

        preferences.edit().putString("accessToken", "t").putString("id", "1")
                .putString("username", "one").putString("password", "secret").apply();
        Intent intent = shadowOf(Robolectric.setupActivity(SignInActivity.class)).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void oneCompanyIsKeptAndOpensMain() throws Exception {
        Intent intent = awaitStarted(signIn("one", "secret"));

        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(36, preferences.getString("accessToken", "").length());
        assertEquals("one|secret|demo|1|Cafe One|1 Abovyan St|https://backend.example/company/1|company",
                String.join("|", preferences.getString("username", null), preferences.getString("password", null),
                        preferences.getString("account", null), preferences.getString("id", null),
                        preferences.getString("name", null), preferences.getString("address", null),
                        preferences.getString("url", null), preferences.getString("entity_type", null)));
    }

    @Test
    public void severalCompaniesOpenTheChooserAndThePickIsKept() throws Exception {
        SignInActivity activity = signIn("two", "secret");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = ((AlertDialog) dialog).getListView();

        assertEquals(activity.getString(R.string.choose_company), ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Pizza Two (2 Tumanyan St)", list.getItemAtPosition(0));
        assertEquals("Grill Three (3 Sayat-Nova Ave)", list.getItemAtPosition(1));
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(list).performItemClick(1);
        assertEquals(MainActivity.class.getName(), awaitStarted(activity).getComponent().getClassName());
        assertEquals("3", preferences.getString("id", null));
        assertEquals("Grill Three", preferences.getString("name", null));
    }

    @Test
    public void courierOnlyKeepsTheCourier() throws Exception {
        awaitStarted(signIn("courier", "secret"));

        assertEquals("4", preferences.getString("id", null));
        assertEquals("courier", preferences.getString("entity_type", null));
        assertNull(preferences.getString("address", null));
    }

    @Test
    public void refusedLoginAndNoEntitiesShowIncorrectLogin() throws Exception {
        String incorrect = MisterAmApplication.getInstance().getString(R.string.incorrect_login);
        for (String[] user : new String[][]{{"one", "wrong"}, {"none", "secret"}}) {
            ShadowToast.reset();
            SignInActivity activity = signIn(user[0], user[1]);
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

            assertEquals(incorrect, ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }
}
