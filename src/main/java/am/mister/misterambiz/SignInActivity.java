/*
 * Signs a user in against the server and sends them on to the main screen. On creation it checks
 * shared preferences for a stored token, id, username and password, and if all four are present it
 * goes straight to the main activity. Otherwise the button sends the three typed fields through
 * ApiQueries. The response's companies, couriers and deliveries arrays are parsed, preferences are
 * reset to the new token and credentials, and one entity is saved before the main activity starts.
 * Several companies open a chooser dialog whose pick completes the same save-and-start step, and
 * every failure shows the same incorrect-login toast.
 */
package am.mister.misterambiz;

import am.mister.misterambiz.fragments.CompanyChooseDialogFragment;
import am.mister.misterambiz.network.ApiQueries;
import am.mister.misterambiz.pojo.Company;
import am.mister.misterambiz.pojo.Entity;
import am.mister.misterambiz.utils.AppUtils;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignInActivity extends AppCompatActivity implements View.OnClickListener {

    private TextInputEditText inputUsername;
    private TextInputEditText inputPassword;
    private TextInputEditText inputAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        inputUsername = findViewById(R.id.input_username);
        inputPassword = findViewById(R.id.input_password);
        inputAccount = findViewById(R.id.input_account);
        findViewById(R.id.btn_sign_in).setOnClickListener(this);

        // Runs after the views and click listener are bound, so if no stored session is found the
        // form is already usable.
        init();
    }

    /**
     * A session counts as stored only when all four keys are non-null. This file never writes the
     * id entry itself, so whether it exists after sign-in depends on saveEntityToStorage. Logout
     * in the drawer keeps only username and password, so afterwards the token check fails and the
     * form stays.
     */
    private void init() {
        final SharedPreferences sharedPreferences = MisterAmApplication.getInstance().getAppSharedPreferences();

        String token = sharedPreferences.getString("accessToken", null);
        String id = sharedPreferences.getString("id", null);
        String name = sharedPreferences.getString("username", null);
        String password = sharedPreferences.getString("password", null);

        if (token != null && id != null && name != null && password != null) {
            startMainActivity();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_sign_in) {
            final String username = inputUsername.getText().toString();
            final String password = inputPassword.getText().toString();
            final String account = inputAccount.getText().toString();
            // The fields are passed exactly as typed, empty strings included, and no local
            // validation happens before the request.
            signIn(username, password, account);
        }
    }

    private void signIn(final String username, final String password, final String account) {
        ApiQueries.getInstance().signIn(username, password, account, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getString and the getJSONArray calls below throw JSONException when a key is
                    // missing or has the wrong type. A response lacking the token or any one of
                    // the three arrays therefore lands in the catch and reads as an incorrect
                    // login, even if the other arrays have entries.
                    String accessToken = jsonObject.getString("accessToken");

                    List<Company> companies = new ArrayList<>();
                    List<Entity> couriers = new ArrayList<>();
                    List<Entity> deliveries = new ArrayList<>();
                    // parse companies, couriers and deliveries from json
                    JSONArray companiesJsonArray = jsonObject.getJSONArray("companies");
                    JSONArray couriersArray = jsonObject.getJSONArray("couriers");
                    JSONArray deliveriesJsonArray = jsonObject.getJSONArray("deliveries");

                    if (companiesJsonArray != null && companiesJsonArray.length() > 0) {
                        for (int i = 0; i < companiesJsonArray.length(); i++) {
                            JSONObject object = companiesJsonArray.getJSONObject(i);
                            // Elements are added in array order, so position i in companies is
                            // also row i in the chooser dialog built later.
                            Company company = AppUtils.getInstance().getCompanyFromJSON(object);
                            companies.add(company);
                        }
                    }
                    if (couriersArray != null && couriersArray.length() > 0) {
                        for (int i = 0; i < couriersArray.length(); i++) {
                            JSONObject object = couriersArray.getJSONObject(i);
                            Entity courier = AppUtils.getInstance().getCourierFromJSON(object);
                            couriers.add(courier);
                        }
                    }
                    if(deliveriesJsonArray != null && deliveriesJsonArray.length() > 0)
                    {
                        for (int i = 0; i < deliveriesJsonArray.length(); i++) {
                            JSONObject object = deliveriesJsonArray.getJSONObject(i);
                            Entity delivery = AppUtils.getInstance().getDeliveryFromJSON(object);
                            deliveries.add(delivery);
                        }
                    }

                    final SharedPreferences sharedPreferences = MisterAmApplication.getInstance().getAppSharedPreferences();
                    // clear runs first, so no token, entity or flag from a previous session
                    // survives. Each later put is its own apply on the same preferences, queued in
                    // order. The password is stored as returned by hashPassword, not as typed, and
                    // init only checks that it is non-null.
                    sharedPreferences.edit().clear().apply();
                    sharedPreferences.edit().putString("accessToken", accessToken).apply();
                    sharedPreferences.edit().putString("username", username).apply();
                    sharedPreferences.edit().putString("password", AppUtils.getInstance().hashPassword(password)).apply();
                    sharedPreferences.edit().putString("account", account).apply();

                    // Companies take priority over couriers, and couriers over deliveries. Only
                    // the first courier or delivery is ever used: with 0 companies, 2 couriers and
                    // 3 deliveries, only couriers[0] is saved.
                    if (companies.size() > 1) { // if user has more than one company

                        // Nothing entity-specific is saved until the user picks a row; the token
                        // and credentials written above are already in place.
                        initCompanyChooseDialog(companies);

                    } else if (companies.size() == 1) {

                        Company company = companies.get(0);
                        //place user credential into the device memory
                        AppUtils.getInstance().saveEntityToStorage(company, sharedPreferences);
                        // because user has only one company, we will automatically log in and start main activity
                        startMainActivity();

                    } else if (couriers.size() > 0){

                        Entity courier = couriers.get(0);
                        AppUtils.getInstance().saveEntityToStorage(courier, sharedPreferences);
                        startMainActivity();

                    }else if(!deliveries.isEmpty()){

                        Entity delivery = deliveries.get(0);
                        AppUtils.getInstance().saveEntityToStorage(delivery, sharedPreferences);
                        startMainActivity();

                    }else{
                        // Reached when all three lists are empty. The token, username, password
                        // and account written above remain stored, and the user stays on the form.
                        Toast.makeText(SignInActivity.this, R.string.incorrect_login, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // Catches any exception from parsing, saving or starting the activity, so all
                    // of these look the same to the user.
                    Toast.makeText(SignInActivity.this, R.string.incorrect_login, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures from Volley produce the same message as bad
                // credentials.
                Toast.makeText(SignInActivity.this, R.string.incorrect_login, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Labels are built as "name (address)" in list order, so the position passed to itemClick
     * indexes companyList directly. Passing -1 as the checked position leaves no row preselected.
     * Cancel only dismisses, leaving the user on the sign-in form.
     */
    private void initCompanyChooseDialog(final List<Company> companyList) {
        List<String> companyNames = new ArrayList<>();
        for (Company company : companyList) {
            companyNames.add(company.getName() + " (" + company.getAddress() + ")");
        }
        CompanyChooseDialogFragment chooseDialogFragment = new CompanyChooseDialogFragment(-1, companyNames) {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //EMPTY
            }

            @Override
            public void cancelClick() {
                //EMPTY
            }

            @Override
            public void itemClick(int position) {
                Company company = companyList.get(position);
                final SharedPreferences sharedPreferences = MisterAmApplication.getInstance().getAppSharedPreferences();
                //place user credential into the device memory
                AppUtils.getInstance().saveEntityToStorage(company, sharedPreferences);

                startMainActivity();
            }
        };
        // The activity is the dialog's context, so the dialog is tied to this screen.
        chooseDialogFragment.createDialog(this).show();
    }

    /**
     * CLEAR_TASK together with NEW_TASK finishes every activity in the task, this one included, so
     * pressing back from the main screen does not return here.
     */
    private void startMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
