/*
 * Implements the key-value store on MMKV's default instance, which the init block opens once
 * StorageSdkInitializer reports success, either right away or through the initialize callback.
 * Getters forward to MMKV with the caller's default, or with 0, 0.0, 0f, false or null when none
 * is given. The three migrate methods copy a SharedPreferences file named by the caller into MMKV.
 * Each one records a hasMigrate_<name> flag in the same store, so that file is imported only once.
 */
package com.cydelor.storagesdk

import android.content.Context
import android.os.Parcelable
import com.tencent.mmkv.MMKV

/**
 * When MMKV can't be initialized, mmkv stays null. Every write and migration is then a no-op and
 * every read returns its default or null.
 */
class Storage : KeyValueStore {

    /**
     * Only the init block assigns this, and initialize runs its callback before returning, so
     * after construction it is either set or stays null for this instance's whole life.
     */
    private var mmkv: MMKV? = null

    init {
        val initializer = StorageSdkInitializer.instance
        // A non-empty rootDir means MMKV setup already succeeded, so the default instance can be
        // opened without running setup again.
        if (initializer.isInitialized()) {
            mmkv = MMKV.defaultMMKV()
        } else {
            // Runs setup now; if no context was set beforehand, the callback gets false and this
            // store stays inert.
            initializer.initialize {
                if (it) {
                    mmkv = MMKV.defaultMMKV()
                }
            }
        }
    }

    override fun clear() {
        mmkv?.clearAll()
    }

    override fun contains(key: String?): Boolean {
        return mmkv?.containsKey(key) ?: false
    }

    override fun getAllKeys(): Array<String>? {
        return mmkv?.allKeys()
    }

    override fun getBoolean(key: String?): Boolean {
        return mmkv?.getBoolean(key, false) ?: false
    }

    override fun getBoolean(key: String?, defVal: Boolean): Boolean {
        return mmkv?.getBoolean(key, defVal) ?: defVal
    }

    override fun getBytes(key: String?): ByteArray? {
        return mmkv?.decodeBytes(key, null)
    }

    override fun getBytes(key: String?, defVal: ByteArray?): ByteArray? {
        return mmkv?.decodeBytes(key, defVal)
    }

    override fun getDouble(key: String?): Double {
        return mmkv?.decodeDouble(key) ?: 0.0
    }

    override fun getDouble(key: String?, defVal: Double): Double {
        return mmkv?.decodeDouble(key, defVal) ?: defVal
    }

    override fun getFloat(key: String?): Float {
        return mmkv?.getFloat(key, 0f) ?: 0f
    }

    override fun getFloat(key: String?, defVal: Float): Float {
        return mmkv?.getFloat(key, defVal) ?: defVal
    }

    override fun getInt(key: String?): Int {
        return mmkv?.getInt(key, 0) ?: 0
    }

    override fun getInt(key: String?, defVal: Int): Int {
        return mmkv?.getInt(key, defVal) ?: defVal
    }

    override fun getLong(key: String?): Long {
        return mmkv?.getLong(key, 0L) ?: 0L
    }

    override fun getLong(key: String?, defVal: Long): Long {
        return mmkv?.getLong(key, defVal) ?: defVal
    }

    override fun getString(key: String?): String? {
        return mmkv?.getString(key, null)
    }

    override fun getString(key: String?, defValue: String?): String? {
        // With no MMKV the given default is not returned and the result is null, as in getBytes,
        // getStringSet and getParcelable with a default.
        return mmkv?.getString(key, defValue)
    }

    override fun getStringSet(key: String?, defValue: Set<String>?): Set<String>? {
        return mmkv?.getStringSet(key, defValue)
    }

    override fun getStringSet(key: String?): Set<String>? {
        return mmkv?.getStringSet(key, null)
    }

    override fun <T : Parcelable?> getParcelable(key: String?, clazz: Class<T>, defaultValue: T): T? {
        return mmkv?.decodeParcelable(key, clazz, defaultValue)
    }

    override fun <T : Parcelable?> getParcelable(key: String?, clazz: Class<T>): T? {
        return mmkv?.decodeParcelable(key, clazz, null)
    }

    override fun putBoolean(key: String?, value: Boolean) {
        mmkv?.putBoolean(key, value)
    }

    override fun putByte(key: String?, value: ByteArray?) {
        mmkv?.encode(key, value)
    }

    override fun putDouble(key: String?, value: Double) {
        mmkv?.encode(key, value)
    }

    override fun putFloat(key: String?, value: Float) {
        mmkv?.putFloat(key, value)
    }

    override fun putInt(key: String?, value: Int) {
        mmkv?.putInt(key, value)
    }

    override fun putLong(key: String?, value: Long) {
        mmkv?.putLong(key, value)
    }

    override fun putString(key: String?, value: String?) {
        mmkv?.putString(key, value)
    }

    override fun putStringSet(key: String?, value: Set<String>?) {
        mmkv?.putStringSet(key, value)
    }

    override fun <T : Parcelable?> putParcelable(key: String?, value: T) {
        mmkv?.encode(key, value)
    }

    override fun migrate(name: String) {
        // The flag lives in MMKV itself, so for name "user" it is stored under hasMigrate_user and
        // a second call returns here; when mmkv is null, getBoolean yields false and this check
        // never skips.
        val migrateKey = "hasMigrate_$name"
        if (getBoolean(migrateKey, false)) {
            return
        }
        val context = StorageSdkInitializer.instance.getContext()
        // With no context the migration is skipped and no flag is written, so a later call tries
        // again.
        context?.let {
            val preference = it.getSharedPreferences(name, Context.MODE_PRIVATE)
            // Without a store nothing is imported, so the preferences are left as they are.
            preference?.takeIf { mmkv != null }?.let {
                mmkv?.importFromSharedPreferences(preference)
                // Clearing comes after the import so the data is already in MMKV; the flag is set
                // last, so a crash before it only leads to another import attempt.
                preference.edit().clear().apply()
                putBoolean(migrateKey, true)
            }
        }
    }

    override fun migrateWithoutClear(name: String) {
        val migrateKey = "hasMigrate_$name"
        if (getBoolean(migrateKey, false)) {
            return
        }
        val context = StorageSdkInitializer.instance.getContext()
        context?.let {
            val preference = it.getSharedPreferences(name, Context.MODE_PRIVATE)
            // There is no mmkv check here, so with no store the import is skipped and putBoolean
            // is also a no-op; the flag stays unset.
            preference?.let {
                mmkv?.importFromSharedPreferences(preference)
                putBoolean(migrateKey, true)
            }
        }
    }

    override fun migrate(name: String, keyValues: Map<String, Any>) {
        val migrateKey = "hasMigrate_$name"
        if (getBoolean(migrateKey, false)) {
            return
        }
        val context = StorageSdkInitializer.instance.getContext()
        context?.let {
            val preference = it.getSharedPreferences(name, Context.MODE_PRIVATE)
            // Without a store no key is copied, so none is removed from the preferences.
            preference?.takeIf { mmkv != null }?.let {
                val edit = preference.edit()
                // listed keys holding a non-default value are copied over and removed from the preferences
                keyValues.forEach {
                    // Entries of any type other than the five handled are skipped by this chain
                    // and reach MMKV only through the bulk import below.
                    val value = it.value
                    if (value is String) {
                        val defaultValue = value
                        // For a String entry the map value is the fallback, and the result is
                        // copied and the key removed whenever it is non-empty, so a non-empty
                        // fallback is stored even when the key is absent.
                        val string = preference.getString(it.key, defaultValue)
                        if (!string.isNullOrEmpty()) {
                            putString(it.key, string)
                            edit.remove(it.key)
                        }
                    } else if (value is Int) {
                        val defaultValue = value
                        val newValue = preference.getInt(it.key, defaultValue)
                        // For numbers and booleans the map value is also the default, and a stored
                        // value equal to it counts as unset: with default 0, a stored 5 is copied
                        // and removed, while a stored 0 is left in the preferences.
                        if (newValue != defaultValue) {
                            mmkv?.putInt(it.key, newValue)
                            edit.remove(it.key)
                        }
                    } else if (value is Long) {
                        val defaultValue = value
                        val newValue = preference.getLong(it.key, defaultValue)
                        if (newValue != defaultValue) {
                            mmkv?.putLong(it.key, newValue)
                            edit.remove(it.key)
                        }
                    } else if (value is Float) {
                        val defaultValue = value
                        val newValue = preference.getFloat(it.key, defaultValue)
                        if (newValue != defaultValue) {
                            mmkv?.putFloat(it.key, newValue)
                            edit.remove(it.key)
                        }
                    } else if (value is Boolean) {
                        val defaultValue = value
                        val newValue = preference.getBoolean(it.key, defaultValue)
                        if (newValue != defaultValue) {
                            putBoolean(it.key, newValue)
                            edit.remove(it.key)
                        }
                    }
                }
                // This runs before edit.apply, so the import still sees the keys queued for
                // removal; every remaining preference is imported too, including listed keys left
                // at their default and unlisted keys.
                mmkv?.importFromSharedPreferences(preference)
                edit.apply()
                putBoolean(migrateKey, true)
            }
        }
    }

    override fun remove(key: String?) {
        mmkv?.remove(key)
    }
}
