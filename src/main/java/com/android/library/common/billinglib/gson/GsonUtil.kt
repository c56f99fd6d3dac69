package com.android.library.common.billinglib.gson

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

/** JSON to and from billing's objects; text that is empty or not JSON of the type reads as null. */
object GsonUtil {
    private val gson = Gson()

    fun toJsonString(value: Any?): String = gson.toJson(value)

    fun <T> parseObject(json: String?, clazz: Class<T>): T? = try {
        gson.fromJson(json, clazz)
    } catch (e: JsonParseException) {
        null
    }

    fun <T> parseArray(json: String, clazz: Class<T>): List<T>? = try {
        gson.fromJson(json, TypeToken.getParameterized(List::class.java, clazz).type)
    } catch (e: JsonParseException) {
        null
    }
}
