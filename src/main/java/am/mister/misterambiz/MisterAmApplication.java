/*
 * Exposes the running Application through a static field set in onCreate, and opens the app's
 * private preferences under one fixed name so every caller shares one store.
 */
package am.mister.misterambiz;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class MisterAmApplication extends Application {

    private static MisterAmApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static MisterAmApplication getInstance() {
        return instance;
    }

    public SharedPreferences getAppSharedPreferences() {
        return getSharedPreferences("misterambiz", Context.MODE_PRIVATE);
    }
}
