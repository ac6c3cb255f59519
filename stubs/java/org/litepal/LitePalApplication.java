package org.litepal;

import android.app.Application;
import android.content.Context;

/**
 * Stand-in for LitePal's LitePalApplication (the LitePal library is not served by the package
 * registry). It is the app's Application and gives its context to code that has none.
 */
public class LitePalApplication extends Application {
    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = this;
    }

    /**
     * Gives null before onCreate in this stub, where LitePal throws.
     */
    public static Context getContext() {
        return sContext;
    }
}
