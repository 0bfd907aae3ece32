// Stand-in for the Minecraft/Forge host: not the real library, only what the mod uses.
package net.minecraft.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

public class GsonHelper {
    /**
     * Messages differ from the real helper, which shortens the value and shows it for arrays and
     * objects too, and labels a missing element apart from JSON null.
     */
    private static String typeOf(JsonElement element) {
        if (element == null || element.isJsonNull()) return "null";
        if (element.isJsonArray()) return "an array";
        if (element.isJsonObject()) return "an object";
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isNumber()) return "a number (" + primitive.getAsString() + ")";
        if (primitive.isBoolean()) return "a boolean (" + primitive.getAsBoolean() + ")";
        return element.toString();
    }

    private static JsonElement required(JsonObject object, String key, String expected) {
        if (!object.has(key)) throw new JsonSyntaxException("Missing " + key + ", expected to find " + expected);
        return object.get(key);
    }

    public static String m_13805_(JsonElement element, String name) {
        if (element != null && element.isJsonPrimitive()) return element.getAsString();
        throw new JsonSyntaxException("Expected " + name + " to be a string, was " + typeOf(element));
    }

    public static int m_13897_(JsonElement element, String name) {
        if (element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) return element.getAsInt();
        throw new JsonSyntaxException("Expected " + name + " to be a Int, was " + typeOf(element));
    }

    public static boolean m_13877_(JsonElement element, String name) {
        if (element != null && element.isJsonPrimitive()) return element.getAsBoolean();
        throw new JsonSyntaxException("Expected " + name + " to be a Boolean, was " + typeOf(element));
    }

    public static JsonArray m_13924_(JsonElement element, String name) {
        if (element != null && element.isJsonArray()) return element.getAsJsonArray();
        throw new JsonSyntaxException("Expected " + name + " to be a JsonArray, was " + typeOf(element));
    }

    public static JsonObject m_13918_(JsonElement element, String name) {
        if (element != null && element.isJsonObject()) return element.getAsJsonObject();
        throw new JsonSyntaxException("Expected " + name + " to be a JsonObject, was " + typeOf(element));
    }

    public static String m_13906_(JsonObject object, String key) {
        return m_13805_(required(object, key, "a string"), key);
    }

    public static String m_13851_(JsonObject object, String key, String fallback) {
        return object.has(key) ? m_13805_(object.get(key), key) : fallback;
    }

    public static int m_13824_(JsonObject object, String key, int fallback) {
        return object.has(key) ? m_13897_(object.get(key), key) : fallback;
    }

    public static boolean m_13855_(JsonObject object, String key, boolean fallback) {
        return object.has(key) ? m_13877_(object.get(key), key) : fallback;
    }

    public static JsonArray m_13933_(JsonObject object, String key) {
        return m_13924_(required(object, key, "a JsonArray"), key);
    }

    public static JsonArray m_13832_(JsonObject object, String key, JsonArray fallback) {
        return object.has(key) ? m_13924_(object.get(key), key) : fallback;
    }
}
