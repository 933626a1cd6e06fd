/*
 * Parses JSON into a class or a generic TypeToken with a new Gson instance per call; a parse
 * exception is logged and null is returned, so callers get null both for bad input and for a JSON
 * null.
 */
package yo.lib.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import lib.core.AppLog;

public class GsonUtils {

    public static <T> T fromJson(String json, Class<T> classOfT) {
        T data = null;
        try {
            data = new Gson().fromJson(json, classOfT);
        } catch (Exception e) {
            AppLog.logError(e);
        }
        return data;
    }

    public static <T> T fromJson(String json, TypeToken<T> type) {
        T data = null;
        try {
            data = new Gson().fromJson(json, type.getType());
        } catch (Exception e) {
            AppLog.logError(e);
        }
        return data;
    }
}
