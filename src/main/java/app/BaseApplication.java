package app;

import android.app.Application;

/**
 * The application base of the app.
 */
public class BaseApplication extends Application {
}
