package org.lansaza.lib.utils

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * JSON helpers on the shared [GsonUtils.gson]. Malformed JSON throws Gson's JsonParseException.
 */
object JsonUtils {

    /**
     * Gives null for empty input.
     */
    @JvmStatic
    fun <T> fromJson(json: String, cls: Class<T>): T? {
        return GsonUtils.gson.fromJson(json, cls)
    }

    @JvmStatic
    fun toJson(obj: Any): String {
        return GsonUtils.gson.toJson(obj)
    }

    /**
     * Parses the text and writes it back in the shared instance's layout.
     */
    @JvmStatic
    fun formatJson(json: String): String {
        return GsonUtils.gson.toJson(JsonParser.parseString(json))
    }

    @JvmStatic
    fun getElement(obj: JsonObject, name: String): JsonElement? {
        return obj.get(name)
    }

    @JvmStatic
    fun <T> fromJsonElement(element: JsonElement, cls: Class<T>): T? {
        return GsonUtils.gson.fromJson(element, cls)
    }
}
