// Stand-in for the APICloud engine's app information (com.uzmap.pkg.uzcore.uzmodule.AppInfo): the
// app's feature settings, given as "Module.key" -> value.
package com.uzmap.pkg.uzcore.uzmodule;

import java.util.Map;

public class AppInfo {
    private final Map<String, String> features;

    public AppInfo(Map<String, String> features) {
        this.features = features;
    }

    /** The feature value of module, or null when the app sets none. */
    public String getFeatureValue(String module, String key) {
        return features.get(module + "." + key);
    }
}
