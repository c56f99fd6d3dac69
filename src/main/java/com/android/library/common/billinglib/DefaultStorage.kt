/*
 * Implements IapStorage by delegating each call to a KeyValueStore from the storage SDK, created
 * once per instance. Every override passes its arguments straight through and returns the store's
 * result. getAllKeys is the one exception: it turns a null into an empty array. Construction has
 * an order requirement: the SDK initializer must receive the context before the Storage object
 * exists. The class is open, so subclasses can override single operations and still reuse the
 * delegate for the rest.
 */
package com.android.library.common.billinglib

import android.content.Context
import android.os.Parcelable
import com.cydelor.storagesdk.KeyValueStore
import com.cydelor.storagesdk.Storage
import com.cydelor.storagesdk.StorageSdkInitializer

open class DefaultStorage constructor(context: Context) : IapStorage() {
    /**
     * The only state; every read and write goes through this one store.
     */
    private val iStorage: KeyValueStore

    init {
        // Hands the context over before the Storage below is built, so that it can open MMKV.
        StorageSdkInitializer.instance.setContext(context)
        iStorage = Storage()
    }

    /**
     * Migration is handled entirely by the store; these overrides only forward the name and, for
     * the second form, the key-value map.
     */
    override fun migrate(name: String) {
        iStorage.migrate(name)
    }

    override fun migrate(name: String, keyValues: Map<String, Any>) {
        iStorage.migrate(name, keyValues)
    }

    override fun migrateWithoutClear(name: String) {
        iStorage.migrateWithoutClear(name)
    }

    /**
     * Writers forward null keys and values as given; nullability rules are the store's.
     */
    override fun putString(key: String?, value: String?) {
        iStorage.putString(key, value)
    }

    override fun putBoolean(key: String?, value: Boolean) {
        iStorage.putBoolean(key, value)
    }

    override fun putInt(key: String?, value: Int) {
        iStorage.putInt(key, value)
    }

    override fun putLong(key: String?, value: Long) {
        iStorage.putLong(key, value)
    }

    override fun putFloat(key: String?, value: Float) {
        iStorage.putFloat(key, value)
    }

    override fun putDouble(key: String?, value: Double) {
        iStorage.putDouble(key, value)
    }

    override fun putByte(key: String?, bytes: ByteArray?) {
        iStorage.putByte(key, bytes)
    }

    override fun putStringSet(key: String?, values: Set<String>?) {
        iStorage.putStringSet(key, values)
    }

    override fun <T : Parcelable> putParcelable(key: String?, parcelable: T?) {
        iStorage.putParcelable(key, parcelable)
    }

    override fun remove(key: String?) {
        iStorage.remove(key)
    }

    override fun clear() {
        iStorage.clear()
    }

    /**
     * Getters without a default return whatever the store yields for a missing key.
     */
    override fun getString(key: String?): String? {
        return iStorage.getString(key)
    }

    override fun getBoolean(key: String?): Boolean {
        return iStorage.getBoolean(key)
    }

    override fun getInt(key: String?): Int {
        return iStorage.getInt(key)
    }

    override fun getLong(key: String?): Long {
        return iStorage.getLong(key)
    }

    override fun getFloat(key: String?): Float {
        return iStorage.getFloat(key)
    }

    override fun getDouble(key: String?): Double {
        return iStorage.getDouble(key)
    }

    override fun getBytes(key: String?): ByteArray? {
        return iStorage.getBytes(key)
    }

    override fun getStringSet(key: String?): Set<String>? {
        return iStorage.getStringSet(key)
    }

    override fun <T : Parcelable> getParcelable(key: String?, clazz: Class<T>): T? {
        return iStorage.getParcelable(key, clazz)
    }

    override fun getAllKeys(): Array<String> {
        // A null key list from the store becomes an empty array, so callers can iterate without a
        // null check.
        return iStorage.getAllKeys() ?: emptyArray()
    }

    override fun contains(key: String?): Boolean {
        return iStorage.contains(key)
    }

    /**
     * The defaultValue overloads pass the caller's fallback through to the store unchanged.
     */
    override fun getString(key: String?, defaultValue: String?): String? {
        return iStorage.getString(key, defaultValue)
    }

    override fun getBoolean(key: String?, defaultValue: Boolean): Boolean {
        return iStorage.getBoolean(key, defaultValue)
    }

    override fun getInt(key: String?, defaultValue: Int): Int {
        return iStorage.getInt(key, defaultValue)
    }

    override fun getLong(key: String?, defaultValue: Long): Long {
        return iStorage.getLong(key, defaultValue)
    }

    override fun getFloat(key: String?, defaultValue: Float): Float {
        return iStorage.getFloat(key, defaultValue)
    }

    override fun getDouble(key: String?, defaultValue: Double): Double {
        return iStorage.getDouble(key, defaultValue)
    }

    override fun getBytes(key: String?, defaultValue: ByteArray?): ByteArray? {
        return iStorage.getBytes(key, defaultValue)
    }

    override fun getStringSet(key: String?, defaultValues: Set<String>?): Set<String>? {
        return iStorage.getStringSet(key, defaultValues)
    }

    override fun <T : Parcelable> getParcelable(
        key: String?,
        clazz: Class<T>,
        defaultValue: T?
    ): T? {
        // The cast widens Class<T> to Class<T?> to match the store's signature; it is unchecked,
        // but generics are erased, so nothing changes at runtime.
        @Suppress("UNCHECKED_CAST")
        return iStorage.getParcelable(key, clazz as Class<T?>, defaultValue)
    }
}
