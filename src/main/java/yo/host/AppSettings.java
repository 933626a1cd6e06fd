/*
 * readJson fills two landscape ids from a JSON object; a null object leaves both unchanged.
 */
package yo.host;

import org.json.JSONObject;

import lib.core.json.JsonUtil;

/**
 * The app-wide settings the options hold under "settings".
 */
public final class AppSettings {
    private String defaultLandscapeId = "com.yowindow.village";
    private String dailyQuotesLandscapeId;

    void readJson(JSONObject json) {
        if (json == null) {
            return;
        }
        String id = JsonUtil.getString(json, "defaultLandscapeId");
        // Only a non-null id replaces the default, so a missing key keeps the earlier value.
        if (id != null) {
            defaultLandscapeId = id;
        }
        // Assigned on every read without a null check.
        dailyQuotesLandscapeId = JsonUtil.getString(json, "dailyQuotesLandscapeId");
    }

    public String getDefaultLandscapeId() {
        return defaultLandscapeId;
    }

    public String getDailyQuotesLandscapeId() {
        return dailyQuotesLandscapeId;
    }
}
