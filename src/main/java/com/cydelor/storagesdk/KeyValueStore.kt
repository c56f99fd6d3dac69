package com.cydelor.storagesdk

import android.os.Parcelable

/**
 * Keys are nullable throughout, and each implementation decides how a null key is handled.
 */
interface KeyValueStore {
    fun contains(key: String?): Boolean

    fun clear()

    /**
     * May return null. Storage does this when no store is open.
     */
    fun getAllKeys(): Array<String>?

    /**
     * [getInt] Get a int from storage or the given default int if it doesn't exist
     */
    fun getInt(key: String?, defVal: Int): Int

    /**
     * In Storage, a missing key reads as 0, and likewise 0.0, 0f or 0L for the other numeric
     * getters.
     */
    fun getInt(key: String?): Int

    /**
     * [getDouble] Get a double from storage or the given default double if it doesn't exist
     */
    fun getDouble(key: String?, defVal: Double): Double

    fun getDouble(key: String?): Double

    /**
     * [getFloat] Get a float from storage or the given default float if it doesn't exist
     */
    fun getFloat(key: String?, defVal: Float): Float

    fun getFloat(key: String?): Float

    /**
     * [getLong] Get a Long from storage or the given default long if it doesn't exist
     */
    fun getLong(key: String?, defVal: Long): Long

    fun getLong(key: String?): Long

    /**
     * [getBoolean] Get a boolean from storage or the given default boolean if it doesn't exist
     */
    fun getBoolean(key: String?, defVal: Boolean): Boolean

    /**
     * In Storage, a missing key reads as false.
     */
    fun getBoolean(key: String?): Boolean

    /**
     * [getBytes] Get a byte-array from storage or the given default byte-array if it doesn't exist
     */
    fun getBytes(key: String?, defVal: ByteArray?): ByteArray?

    fun getBytes(key: String?): ByteArray?

    fun getString(key: String?): String?

    fun getString(key: String?, defValue: String?): String?

    fun getStringSet(key: String?, defValue: Set<String>?): Set<String>?

    fun getStringSet(key: String?): Set<String>?

    fun <T : Parcelable?> getParcelable(key: String?, clazz: Class<T>, defaultValue: T): T?

    fun <T : Parcelable?> getParcelable(key: String?, clazz: Class<T>): T?

    fun putBoolean(key: String?, value: Boolean)

    /**
     * Stores a whole byte array under key. A null array is passed through as given.
     */
    fun putByte(key: String?, value: ByteArray?)

    fun putDouble(key: String?, value: Double)

    fun putFloat(key: String?, value: Float)

    fun putInt(key: String?, value: Int)

    fun putLong(key: String?, value: Long)

    fun putString(key: String?, value: String?)

    fun putStringSet(key: String?, value: Set<String>?)

    /**
     * Any Parcelable may be stored. Reading it back needs its Class through getParcelable.
     */
    fun <T : Parcelable?> putParcelable(key: String?, value: T)

    /**
     * [migrate] Migrate data from SharedPreferences to this [Storage] with the given name.
     */
    fun migrate(name: String)

    /**
     * [migrate] Migrate data from SharedPreferences to this [Storage] with the given [name] in [keyValues]
     */
    fun migrate(name: String, keyValues: Map<String, Any>)

    /**
     * [migrateWithoutClear] Migrate data from SharedPreferences to this [Storage] with the given name, but do not clear
     * the SharedPreferences after migrating
     */
    fun migrateWithoutClear(name: String)

    /**
     * Removes only this key. Use clear() to drop everything.
     */
    fun remove(key: String?)

}
