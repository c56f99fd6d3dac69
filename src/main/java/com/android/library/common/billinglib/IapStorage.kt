/*
 * Declares the typed key-value operations that billing state is kept through. These cover
 * migration by name, puts and removal for each value type, reads with and without a fallback
 * value, key listing and a lookup that answers through a callback. Every member is abstract except
 * the callback getString, which subclasses may override. In this class the callback getString
 * answers at once, on the caller's thread, with the result of the two-argument getString.
 */
package com.android.library.common.billinglib

import android.os.Parcelable

/**
 * The key-value store billing keeps its state in (IapInfo.iStorage). The callback form of getString lets a store
 * answer later, as the Flutter one does; here it answers at once from the plain getString.
 */
abstract class IapStorage {
    abstract fun migrate(name: String)
    abstract fun migrate(name: String, keyValues: Map<String, Any>)
    abstract fun migrateWithoutClear(name: String)

    abstract fun putString(key: String?, value: String?)
    abstract fun putBoolean(key: String?, value: Boolean)
    abstract fun putInt(key: String?, value: Int)
    abstract fun putLong(key: String?, value: Long)
    abstract fun putFloat(key: String?, value: Float)
    abstract fun putDouble(key: String?, value: Double)
    abstract fun putByte(key: String?, bytes: ByteArray?)
    abstract fun putStringSet(key: String?, values: Set<String>?)
    abstract fun <T : Parcelable> putParcelable(key: String?, parcelable: T?)
    abstract fun remove(key: String?)
    abstract fun clear()

    abstract fun getString(key: String?): String?
    abstract fun getBoolean(key: String?): Boolean
    abstract fun getInt(key: String?): Int
    abstract fun getLong(key: String?): Long
    abstract fun getFloat(key: String?): Float
    abstract fun getDouble(key: String?): Double
    abstract fun getBytes(key: String?): ByteArray?
    abstract fun getStringSet(key: String?): Set<String>?
    abstract fun <T : Parcelable> getParcelable(key: String?, clazz: Class<T>): T?
    abstract fun getAllKeys(): Array<String>
    abstract fun contains(key: String?): Boolean

    /**
     * These reads take a fallback value; the callback getString below is built on the String one.
     */
    abstract fun getString(key: String?, defaultValue: String?): String?
    abstract fun getBoolean(key: String?, defaultValue: Boolean): Boolean
    abstract fun getInt(key: String?, defaultValue: Int): Int
    abstract fun getLong(key: String?, defaultValue: Long): Long
    abstract fun getFloat(key: String?, defaultValue: Float): Float
    abstract fun getDouble(key: String?, defaultValue: Double): Double
    abstract fun getBytes(key: String?, defaultValue: ByteArray?): ByteArray?
    abstract fun getStringSet(key: String?, defaultValues: Set<String>?): Set<String>?
    abstract fun <T : Parcelable> getParcelable(key: String?, clazz: Class<T>, defaultValue: T?): T?

    open fun getString(key: String?, defValue: String?, callBack: (String) -> Unit) {
        // A null result becomes the empty string, so the callback never receives null. For
        // example, an absent key read with a null defValue hands "" to callBack.
        callBack(getString(key, defValue) ?: "")
    }
}
