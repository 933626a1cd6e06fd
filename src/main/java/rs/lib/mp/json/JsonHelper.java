/*
 * Reads and writes loosely typed values in kotlinx.serialization JSON trees. The readers walk from
 * the element to its JsonObject, then to the named child and its JsonPrimitive, and convert that
 * primitive's content. They fall back to a default, or to NaN for getDouble and getFloat, when the
 * element is null, the key is absent or the content does not convert. The put methods edit a
 * mutable map that backs a JsonObject; for null, NaN or default values they remove the key, so
 * reading the missing key gives the same fallback. Parsing and encoding build a fresh Json from
 * Json.Default and one of this package's builder blocks on each call.
 */
package rs.lib.mp.json;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import kotlinx.serialization.SerializationException;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonKt;
import kotlinx.serialization.json.JsonNull;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

public final class JsonHelper {
    /**
     * Shared instance, used by callers of the two instance methods and by getObjectAtPath to reach
     * getElementByPath.
     */
    public static final JsonHelper INSTANCE = new JsonHelper();

    private JsonHelper() {
    }

    /**
     * A null value removes the key instead of storing JsonNull, so the key is absent afterwards; a
     * non-null value overwrites any earlier entry.
     */
    public static final void putOrRemoveObject(Map<String, JsonElement> map, String key, JsonObject value) {
        Intrinsics.checkNotNullParameter(map, "map");
        Intrinsics.checkNotNullParameter(key, "key");
        if (value != null) {
            map.put(key, value);
        } else {
            map.remove(key);
        }
    }

    /**
     * Stores the flag only when it differs from defaultValue. Example: with default false, the
     * value false removes the key and true stores true; getBooleanOr with the same default then
     * reads back false or true, so the default is never written.
     */
    public static final void putBooleanOrRemove(Map<String, JsonElement> map, String key, boolean value, boolean defaultValue) {
        Intrinsics.checkNotNullParameter(map, "map");
        Intrinsics.checkNotNullParameter(key, "key");
        if (value == defaultValue) {
            map.remove(key);
        } else {
            map.put(key, JsonElementKt.JsonPrimitive(value));
        }
    }

    /**
     * A null element gives the text null, the way JSON writes a null. Otherwise the lenient
     * builder block is applied, which lets number primitives holding NaN or infinity be written
     * instead of failing.
     */
    public static final String toJsonString(JsonElement element) {
        if (element == null) {
            return "null";
        }
        Json json = JsonKt.Json(Json.Default, LenientJsonConfig.INSTANCE);
        return json.encodeToString(JsonElement.Companion.serializer(), element);
    }

    /**
     * e must be a JsonObject, because getJsonObject throws for arrays, primitives and JsonNull.
     */
    public static final String encodeObject(JsonElement e) {
        Intrinsics.checkNotNullParameter(e, "e");
        Json json = JsonKt.Json(Json.Default, EncodeDefaultsConfig.INSTANCE);
        return json.encodeToString(JsonElement.Companion.serializer(), JsonElementKt.getJsonObject(e));
    }

    /**
     * Returns the array stored under name, or null if element or
     * the key is absent. A non-object element or a non-array child throws from the library
     * accessor.
     */
    public static final JsonArray getJsonArray(JsonElement element, String name) {
        Intrinsics.checkNotNullParameter(name, "name");
        if (element == null) {
            return null;
        }
        JsonObject jsonObject = JsonElementKt.getJsonObject(element);
        if (jsonObject != null) {
            JsonElement child = (JsonElement) jsonObject.get(name);
            if (child != null) {
                return JsonElementKt.getJsonArray(child);
            }
        }
        return null;
    }

    public static final String getString(JsonElement element, String name) {
        Intrinsics.checkNotNullParameter(name, "name");
        // null here means the element was null or JsonNull, the key was absent, or the value had
        // no content.
        return getStringOr(element, name, null);
    }

    /**
     * Number and boolean primitives also give their text: reading "n" from {"n": 5} gives "5". A
     * child that is JsonNull has no content, so defaultValue is returned.
     */
    public static final String getStringOr(JsonElement element, String name, String defaultValue) {
        JsonPrimitive primitive;
        Intrinsics.checkNotNullParameter(name, "name");
        // A JsonNull element counts as missing and is stopped here, before getJsonObject, which
        // would throw on it.
        if (element instanceof JsonNull) {
            return defaultValue;
        }
        String content = null;
        if (!(element == null)) {
            // Any other non-object element, such as an array, makes getJsonObject throw.
            JsonObject jsonObject = JsonElementKt.getJsonObject(element);
            if (jsonObject != null) {
                JsonElement child = (JsonElement) jsonObject.get(name);
                if (child != null) {
                    primitive = JsonElementKt.getJsonPrimitive(child);
                } else {
                    primitive = null;
                }
                if (primitive != null) {
                    content = JsonElementKt.getContentOrNull(primitive);
                }
                if (content != null) {
                    defaultValue = content;
                }
            }
        }
        return defaultValue;
    }

    public static final boolean getBooleanOr(JsonElement element, String name, boolean defaultValue) {
        JsonPrimitive primitive;
        Intrinsics.checkNotNullParameter(name, "name");
        if (element instanceof JsonNull) {
            return defaultValue;
        }
        Boolean bool = null;
        if (!(element == null)) {
            JsonObject jsonObject = JsonElementKt.getJsonObject(element);
            if (jsonObject != null) {
                JsonElement child = (JsonElement) jsonObject.get(name);
                if (child != null) {
                    primitive = JsonElementKt.getJsonPrimitive(child);
                } else {
                    primitive = null;
                }
                if (primitive != null) {
                    // Only content that reads as a boolean converts; the number 1 or the string
                    // yes leaves defaultValue.
                    bool = JsonElementKt.getBooleanOrNull(primitive);
                }
                if (bool != null) {
                    defaultValue = bool.booleanValue();
                }
            }
        }
        return defaultValue;
    }

    /**
     * NaN is the missing marker: it is returned for a null element, an absent key or content that
     * is not a number. A JsonNull element is not handled here and reaches getJsonObject, which
     * throws. A string such as "1.5", as putDouble writes it, parses to 1.5.
     */
    public static final double getDouble(JsonElement element, String name) {
        JsonPrimitive primitive;
        Intrinsics.checkNotNullParameter(name, "name");
        Double d = null;
        if (element == null) {
            return Double.NaN;
        }
        JsonObject jsonObject = JsonElementKt.getJsonObject(element);
        if (jsonObject != null) {
            JsonElement child = (JsonElement) jsonObject.get(name);
            if (child != null) {
                primitive = JsonElementKt.getJsonPrimitive(child);
            } else {
                primitive = null;
            }
            if (primitive != null) {
                d = JsonElementKt.getDoubleOrNull(primitive);
            }
            if (d != null) {
                return d.doubleValue();
            }
        }
        return Double.NaN;
    }

    /**
     * Float version of getDouble with the same NaN fallbacks; a value written by putFloat as the
     * string "2.5" reads back as 2.5.
     */
    public static final float getFloat(JsonElement element, String name) {
        JsonPrimitive primitive;
        Intrinsics.checkNotNullParameter(name, "name");
        Float f = null;
        if (element == null) {
            return Float.NaN;
        }
        JsonObject jsonObject = JsonElementKt.getJsonObject(element);
        if (jsonObject != null) {
            JsonElement child = (JsonElement) jsonObject.get(name);
            if (child != null) {
                primitive = JsonElementKt.getJsonPrimitive(child);
            } else {
                primitive = null;
            }
            if (primitive != null) {
                f = JsonElementKt.getFloatOrNull(primitive);
            }
            if (f != null) {
                return f.floatValue();
            }
        }
        return Float.NaN;
    }

    /**
     * Like getFloat, but with defaultValue as the fallback; result stays at defaultValue unless a
     * float is parsed. A JsonNull element reaches getJsonObject, as in getDouble.
     */
    public static final float getFloatOr(JsonElement element, String name, float defaultValue) {
        JsonPrimitive primitive;
        Intrinsics.checkNotNullParameter(name, "name");
        if (element == null) {
            return defaultValue;
        }
        Float parsed = null;
        JsonObject jsonObject = JsonElementKt.getJsonObject(element);
        float result = defaultValue;
        if (jsonObject != null) {
            JsonElement child = (JsonElement) jsonObject.get(name);
            if (child != null) {
                primitive = JsonElementKt.getJsonPrimitive(child);
            } else {
                primitive = null;
            }
            if (primitive != null) {
                parsed = JsonElementKt.getFloatOrNull(primitive);
            }
            result = defaultValue;
            if (parsed != null) {
                result = parsed.floatValue();
            }
        }
        return result;
    }

    /**
     * Content must parse as an int: 3.0, or a value beyond the int range such as 3000000000,
     * leaves defaultValue.
     */
    public static final int getIntOr(JsonElement element, String name, int defaultValue) {
        JsonPrimitive primitive;
        Intrinsics.checkNotNullParameter(name, "name");
        if (element instanceof JsonNull) {
            return defaultValue;
        }
        Integer num = null;
        if (!(element == null)) {
            JsonObject jsonObject = JsonElementKt.getJsonObject(element);
            if (jsonObject != null) {
                JsonElement child = (JsonElement) jsonObject.get(name);
                if (child != null) {
                    primitive = JsonElementKt.getJsonPrimitive(child);
                } else {
                    primitive = null;
                }
                if (primitive != null) {
                    num = JsonElementKt.getIntOrNull(primitive);
                }
                if (num != null) {
                    defaultValue = num.intValue();
                }
            }
        }
        return defaultValue;
    }

    /**
     * Same fallbacks as getIntOr, but the content is parsed as a long, so 3000000000 is read.
     */
    public static final long getLongOr(JsonElement element, String name, long defaultValue) {
        JsonPrimitive primitive;
        Intrinsics.checkNotNullParameter(name, "name");
        if (element instanceof JsonNull) {
            return defaultValue;
        }
        Long l = null;
        JsonObject jsonObject = element != null ? JsonElementKt.getJsonObject(element) : null;
        if (jsonObject != null) {
            JsonElement child = (JsonElement) jsonObject.get(name);
            if (child != null) {
                primitive = JsonElementKt.getJsonPrimitive(child);
            } else {
                primitive = null;
            }
            if (primitive != null) {
                l = JsonElementKt.getLongOrNull(primitive);
            }
            if (l != null) {
                defaultValue = l.longValue();
            }
        }
        return defaultValue;
    }

    /**
     * Resolves the whole path, then requires an object there: a missing element gives null, while
     * an array or primitive at the end makes getJsonObject throw.
     */
    public static final JsonObject getObjectAtPath(JsonElement element, String path) {
        Intrinsics.checkNotNullParameter(path, "path");
        JsonElement elementByPath = INSTANCE.getElementByPath(element, path);
        return elementByPath != null ? JsonElementKt.getJsonObject(elementByPath) : null;
    }

    /**
     * e must not be null. JsonNull gives false and a non-object throws; a key mapped to JsonNull
     * still counts as present, because only the map lookup is checked.
     */
    public static final boolean hasProperty(JsonElement e, String name) {
        Intrinsics.checkNotNullParameter(e, "e");
        Intrinsics.checkNotNullParameter(name, "name");
        if (e instanceof JsonNull) {
            return false;
        }
        return JsonElementKt.getJsonObject(e).get(name) != null;
    }

    /**
     * Throws on malformed text; callers that want null instead use parseOrNull.
     */
    public static final JsonElement parseElement(String text) {
        Intrinsics.checkNotNullParameter(text, "text");
        Json json = JsonKt.Json(Json.Default, CoerceInputConfig.INSTANCE);
        return json.parseToJsonElement(text);
    }

    /**
     * Null or malformed text gives null, but well-formed text of another kind, such as an object,
     * throws from getJsonArray, which parseOrNull does not guard.
     */
    public static final JsonArray parseJsonArray(String text) {
        JsonElement parsed = parseOrNull(text);
        if (parsed != null) {
            return JsonElementKt.getJsonArray(parsed);
        }
        return null;
    }

    /**
     * Same pattern for objects: "[1]" parses and then throws, while "{" gives null.
     */
    public static final JsonObject parseJsonObject(String text) {
        JsonElement parsed = parseOrNull(text);
        if (parsed != null) {
            return JsonElementKt.getJsonObject(parsed);
        }
        return null;
    }

    /**
     * Both parse failure types become null, so callers cannot tell null text from malformed text.
     */
    public static final JsonElement parseOrNull(String text) {
        JsonElement element;
        if (text == null) {
            return null;
        }
        try {
            element = parseElement(text);
        } catch (SerializationException e) {
            element = null;
        } catch (IllegalStateException e) {
            element = null;
        }
        return element;
    }

    /**
     * The number is stored as a string primitive holding String.valueOf(value): 1.5 becomes "1.5"
     * in quotes, and getDouble still reads 1.5 because it parses the content. NaN removes the key,
     * which getDouble reports as NaN again.
     */
    public static final void putDouble(Map<String, JsonElement> map, String key, double value) {
        Intrinsics.checkNotNullParameter(map, "map");
        Intrinsics.checkNotNullParameter(key, "key");
        if (Double.isNaN(value)) {
            map.remove(key);
        } else {
            map.put(key, JsonElementKt.JsonPrimitive(String.valueOf(value)));
        }
    }

    /**
     * Same scheme for floats; String.valueOf(0.1f) gives "0.1", not the longer double expansion of
     * the float.
     */
    public static final void putFloat(Map<String, JsonElement> map, String key, float value) {
        Intrinsics.checkNotNullParameter(map, "map");
        Intrinsics.checkNotNullParameter(key, "key");
        if (Float.isNaN(value)) {
            map.remove(key);
        } else {
            map.put(key, JsonElementKt.JsonPrimitive(String.valueOf(value)));
        }
    }

    /**
     * Ints and longs are stored as number primitives and never remove the key, since no value
     * marks them as absent.
     */
    public static final void putInt(Map<String, JsonElement> map, String key, int value) {
        Intrinsics.checkNotNullParameter(map, "map");
        Intrinsics.checkNotNullParameter(key, "key");
        map.put(key, JsonElementKt.JsonPrimitive(value));
    }

    public static final void putLong(Map<String, JsonElement> map, String key, long value) {
        Intrinsics.checkNotNullParameter(map, "map");
        Intrinsics.checkNotNullParameter(key, "key");
        map.put(key, JsonElementKt.JsonPrimitive(value));
    }

    /**
     * null removes the key, which getString then reports as null.
     */
    public static final void putString(Map<String, JsonElement> map, String key, String value) {
        Intrinsics.checkNotNullParameter(map, "map");
        Intrinsics.checkNotNullParameter(key, "key");
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, JsonElementKt.JsonPrimitive(value));
        }
    }

    public static final void putJsonArray(Map<String, JsonElement> map, String key, JsonArray value) {
        Intrinsics.checkNotNullParameter(map, "map");
        Intrinsics.checkNotNullParameter(key, "key");
        if (value != null) {
            map.put(key, value);
        } else {
            map.remove(key);
        }
    }

    /**
     * Splits at the first '/' and recurses on the rest. For "a/b/c", the head "a" is looked up
     * first, then "b/c" inside it. The last segment gives the element it names, of any kind.
     */
    public static final JsonElement getElementByPath(JsonElement element, String path) {
        Intrinsics.checkNotNullParameter(path, "path");
        int separatorIndex = path.indexOf('/');
        if (separatorIndex != -1) {
            String head = path.substring(0, separatorIndex);
            Intrinsics.checkNotNullExpressionValue(head, "(this as java.lang.Strin\u2026ing(startIndex, endIndex)");
            String rest = path.substring(separatorIndex + 1);
            Intrinsics.checkNotNullExpressionValue(rest, "(this as java.lang.String).substring(startIndex)");
            // If a leading segment is missing, getObjectAtPath gives null, and that null is
            // carried down to the last segment, which returns null. A leading segment that names a
            // non-object throws in getJsonObject. An empty segment, as in "a//b", is looked up as
            // the key "".
            return getElementByPath(getObjectAtPath(element, head), rest);
        } else if (element == null) {
            return null;
        } else {
            JsonObject jsonObject = JsonElementKt.getJsonObject(element);
            if (jsonObject != null) {
                return (JsonElement) jsonObject.get(path);
            }
            return null;
        }
    }

    /**
     * null and an empty object give false; a non-object element throws from getJsonObject.
     */
    public final boolean isNonEmptyObject(JsonElement element) {
        if (element == null) {
            return false;
        }
        return !JsonElementKt.getJsonObject(element).isEmpty();
    }

    /**
     * Puts a JsonObject built on a new insertion-ordered map under name, replacing any earlier
     * entry, and returns that map for the caller to fill.
     */
    public final Map<String, JsonElement> createNestedMap(Map<String, JsonElement> parentMap, String name) {
        Intrinsics.checkNotNullParameter(parentMap, "parentMap");
        Intrinsics.checkNotNullParameter(name, "name");
        LinkedHashMap<String, JsonElement> linkedHashMap = new LinkedHashMap<>();
        putOrRemoveObject(parentMap, name, new JsonObject(linkedHashMap));
        return linkedHashMap;
    }
}
