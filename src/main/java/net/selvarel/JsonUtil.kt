/*
 * Checks whether a string parses as a JSON object or array, and reads one string field from a JSON
 * object with a fallback value.
 */
package net.selvarel

import app.launch.ObserveLog
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object JsonUtil {

    @JvmStatic
    fun isValidJson(str: String?): Boolean {
        // Null, empty and whitespace-only strings return false without any parse attempt.
        if (str.isNullOrBlank()) return false
        return try {
            JSONObject(str)
            true
        } catch (e: JSONException) {
            ObserveLog.error("JsonUtil", "JSONException: ${e.message}")
            // A failed object parse is logged and the string is retried as an array; for example
            // "[1,2]" logs one error and still returns true.
            try {
                JSONArray(str)
                true
            } catch (e: JSONException) {
                ObserveLog.error("JsonUtil", "JSONException: ${e.message}")
                false
            }
        }
    }

    @JvmStatic
    fun optJsonString(str: String, key: String, defaultValue: String): String {
        return try {
            // optString supplies defaultValue for a missing key, and invalid JSON yields it
            // through the catch.
            JSONObject(str).optString(key, defaultValue)
        } catch (e: JSONException) {
            defaultValue
        }
    }


}
