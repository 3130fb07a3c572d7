/*
 * Stores the application context in a static field so code without a Context of its own can reach
 * it. On start it asks CrashlyticsHelper to start crash reporting under that helper's own
 * conditions. In debuggable builds it also starts Stetho, with the two dumpapp plugins for the
 * page.
 */
package valmeMex.valmeMex;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.facebook.stetho.Stetho;

import valmeMex.valmeMex.debug.JavascriptInterfaceDumpAppPlugin;
import valmeMex.valmeMex.debug.PageDumpAppPlugin;
import valmeMex.valmeMex.helpers.CrashlyticsHelper;

public class AppSheetApplication extends Application {

    /**
     * Set in onCreate, so getContext returns null until the Application has been created.
     */
    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        CrashlyticsHelper.startIfNotDebugAndNotWhitelabel();
        // The debug plugins start only when the installed package carries the debuggable flag.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            startDebugPlugins();
        }
    }

    private void startDebugPlugins() {
        Stetho.initialize(Stetho.newInitializerBuilder(this)
                .enableDumpapp(() -> new Stetho.DefaultDumperPluginsBuilder(this)
                        .provide(JavascriptInterfaceDumpAppPlugin.getInstance())
                        .provide(PageDumpAppPlugin.getInstance())
                        .finish())
                .build());
    }
}
