package com.SolveRio;

import android.content.Context;

import app.BaseApplication;
import setup.ContextInstaller;

public class HighLevelApplication extends BaseApplication {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // The installer runs after super, so the base context is already attached.
        ContextInstaller.install(this);
    }
}
