/*
 * Provides helpers through one lazily created shared instance, plus a static network check. It
 * hashes passwords with a random salt and builds Company, Courier and Delivery objects from JSON
 * fields. It also writes an entity's fields into SharedPreferences under fixed keys with a type
 * tag. The JSON readers and the storage writer use the same key names id, name and url.
 */
package am.mister.misterambiz.utils;

import am.mister.misterambiz.pojo.Company;
import am.mister.misterambiz.pojo.Courier;
import am.mister.misterambiz.pojo.Delivery;
import am.mister.misterambiz.pojo.Entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {

    /**
     * Created by the first getInstance call and reused afterwards; the private constructor leaves
     * getInstance as the only way to obtain one.
     */
    private static AppUtils instance;

    private AppUtils() {

    }

    public static AppUtils getInstance() {
        if (instance == null) {
            instance = new AppUtils();
        }
        return instance;
    }

    /**
     * A salted PBKDF2 hash ("salt:hash" in Base64), kept in place of the password so that it can't be read back.
     */
    public String hashPassword(String password) throws GeneralSecurityException {
        // A fresh 16-byte salt on each call makes the same password give a different string each
        // time, so checking a password needs the stored salt rather than a new hash.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        // 10000 iterations with a 256-bit key give a 32-byte hash; in Base64 the 16-byte salt
        // takes 24 characters and the hash 44, so the result is 69 characters with the colon.
        byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
        return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
    }

    public Company getCompanyFromJSON(JSONObject jsonData) throws JSONException {
        // Every key is required: getString throws JSONException when one is absent and coerces a
        // non-string value, such as a number, to its text.
        String id = jsonData.getString("id");
        String name = jsonData.getString("name");
        String address = jsonData.getString("address");
        String url = jsonData.getString("url");

        return new Company(id, name, address, url);
    }

    public Courier getCourierFromJSON(JSONObject jsonData) throws JSONException {
        String id = jsonData.getString("id");
        String name = jsonData.getString("name");
        String callSign = jsonData.getString("callSign");
        String phone = jsonData.getString("phone");
        String url = jsonData.getString("url");

        return new Courier(id, name, callSign, phone, url);
    }

    public Delivery getDeliveryFromJSON(JSONObject jsonData) throws JSONException {
        String id = jsonData.getString("id");
        String name = jsonData.getString("name");
        String url = jsonData.getString("url");

        return new Delivery(id, name, url);
    }

    public static boolean hasNetworkConnection(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The result is true when at least one network reported as WIFI or MOBILE is connected;
        // other types are ignored, and an empty list gives false.
        NetworkInfo[] netInfo = connectivityManager.getAllNetworkInfo();
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI")) {
                if (ni.isConnected()) {
                    haveConnectedWifi = true;
                }
            }
            if (ni.getTypeName().equalsIgnoreCase("MOBILE")) {
                if (ni.isConnected()) {
                    haveConnectedMobile = true;
                }
            }
        }
        return haveConnectedWifi || haveConnectedMobile;
    }

    public void saveEntityToStorage(Entity entity, SharedPreferences sharedPreferences) {
        // Each key goes through its own editor and is applied asynchronously; for a Courier or
        // Delivery, an address left by an earlier Company save stays in storage.
        sharedPreferences.edit().putString("id", entity.getId()).apply();
        sharedPreferences.edit().putString("name", entity.getName()).apply();
        sharedPreferences.edit().putString("url", entity.getUrl()).apply();
        // Only a Company writes "address"; each known type writes its "entity_type".
        if (entity instanceof Company) {
            Company company = (Company) entity;
            sharedPreferences.edit().putString("address", company.getAddress()).apply();
            sharedPreferences.edit().putString("entity_type", "company").apply();
        }
        else if (entity instanceof Courier) {
            sharedPreferences.edit().putString("entity_type", "courier").apply();
        }
        else if (entity instanceof Delivery) {
            sharedPreferences.edit().putString("entity_type", "delivery").apply();
        }
    }
}
