// Stand-in for the APICloud engine's resource lookup (com.uzmap.pkg.uzcore.UZResourcesIDFinder): finds
// the app's resources by name with Resources.getIdentifier (0 when there is none).
package com.uzmap.pkg.uzcore;

import android.app.Application;
import android.content.Context;

public class UZResourcesIDFinder {

    public static int getResLayoutID(String name) {
        return find(name, "layout");
    }

    public static int getResIdID(String name) {
        return find(name, "id");
    }

    public static int getResStringID(String name) {
        return find(name, "string");
    }

    public static int getResDrawableID(String name) {
        return find(name, "drawable");
    }

    public static int getResRawID(String name) {
        return find(name, "raw");
    }

    public static String getString(String name) {
        return app().getString(getResStringID(name));
    }

    private static int find(String name, String type) {
        Context app = app();
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    /** The running application, as the engine keeps it. */
    private static Context app() {
        try {
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
