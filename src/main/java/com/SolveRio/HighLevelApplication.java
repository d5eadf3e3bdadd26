/*
 * Application class that installs MultiDex support as soon as its base context is attached.
 */
package com.SolveRio;

import android.content.Context;

import app.BaseApplication;
import androidx.multidex.MultiDex;

public class HighLevelApplication extends BaseApplication {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
}
