package com.coloros.translate.utils

import org.json.JSONObject

/**
 * Maps to and from JSON objects (the app stores the select-mode selection this way).
 */
object JsonUtils {
    fun toJson(map: Map<*, *>): String = JSONObject(map).toString()

    fun fromJson(json: String, clazz: Class<*>): Any {
        val jsonObject = JSONObject(json)
        @Suppress("UNCHECKED_CAST")
        val map = clazz.getDeclaredConstructor().newInstance() as MutableMap<String, Any?>
        for (key in jsonObject.keys()) {
            map[key] = jsonObject.get(key)
        }
        return map
    }
}
