// Stand-in for MMKV (com.tencent:mmkv): the served library's native part is built for Android devices and cannot
// load in the JVM. A small key-value store with the members the code calls: values live in a map that is written
// to one file in the root directory after each change and read back when the store is opened again. The system
// property "mmkv.root", when set, replaces the root directory (a stable folder for runs whose app data changes).
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Unlike the library's MMKV, which implements SharedPreferences and its Editor, this stub
 * implements neither, and its put and encode methods return nothing.
 */
public class MMKV {
    public interface LibLoader {
        void loadLibrary(String libName);
    }

    private static String rootDir;
    private static MMKV defaultInstance;

    private final File file;
    private final HashMap<String, Object> values;

    public static String initialize(String rootDir, LibLoader loader, MMKVLogLevel logLevel) {
        // The loader and log level are ignored here; the library uses them to load its native part
        // and to set its logging.
        MMKV.rootDir = System.getProperty("mmkv.root", rootDir);
        new File(MMKV.rootDir).mkdirs();
        defaultInstance = null;
        return MMKV.rootDir;
    }

    public static String initialize(Context context) {
        return initialize(context.getFilesDir().getAbsolutePath() + "/mmkv", null, MMKVLogLevel.LevelInfo);
    }

    public static synchronized MMKV defaultMMKV() {
        if (rootDir == null) throw new IllegalStateException("You should Call MMKV.initialize() first.");
        if (defaultInstance == null) defaultInstance = new MMKV(new File(rootDir, "mmkv.default"));
        return defaultInstance;
    }

    @SuppressWarnings("unchecked")
    private MMKV(File file) {
        this.file = file;
        HashMap<String, Object> read = new HashMap<>();
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                read = (HashMap<String, Object>) in.readObject();
            } catch (Exception e) {
                // an unreadable file opens as an empty store, as a damaged MMKV file does
            }
        }
        values = read;
    }

    private synchronized void put(String key, Object value) {
        if (value == null) values.remove(key); else values.put(key, value);
        save();
    }

    private void save() {
        File temp = new File(file.getPath() + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temp))) {
            out.writeObject(values);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        temp.renameTo(file);
    }

    @SuppressWarnings("unchecked")
    private synchronized <T> T get(String key, Class<T> type, T defaultValue) {
        Object value = values.get(key);
        // A value stored with another type gives the default here, so putInt then getLong answers
        // defValue; the library decodes the stored bytes as the asked type.
        return type.isInstance(value) ? (T) value : defaultValue;
    }

    public boolean containsKey(String key) { return values.containsKey(key); }

    public String[] allKeys() { return values.keySet().toArray(new String[0]); }

    public void remove(String key) { put(key, null); }

    public synchronized void clearAll() {
        values.clear();
        save();
    }

    public void putBoolean(String key, boolean value) { put(key, value); }
    public void putInt(String key, int value) { put(key, value); }
    public void putLong(String key, long value) { put(key, value); }
    public void putFloat(String key, float value) { put(key, value); }
    public void putString(String key, String value) { put(key, value); }
    public void putStringSet(String key, Set<String> value) { put(key, value == null ? null : new HashSet<>(value)); }
    public void encode(String key, double value) { put(key, value); }
    public void encode(String key, byte[] value) { put(key, value); }

    public void encode(String key, Parcelable value) {
        if (value == null) { put(key, null); return; }
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Wrapping the bytes keeps them apart from plain bytes, so decodeBytes on this key gives
        // its default here, while the library stores the marshalled Parcelable as a plain byte
        // value.
        put(key, new ParcelBytes(parcel.marshall()));
        parcel.recycle();
    }

    public boolean getBoolean(String key, boolean defValue) { return get(key, Boolean.class, defValue); }
    public int getInt(String key, int defValue) { return get(key, Integer.class, defValue); }
    public long getLong(String key, long defValue) { return get(key, Long.class, defValue); }
    public float getFloat(String key, float defValue) { return get(key, Float.class, defValue); }
    public double decodeDouble(String key) { return decodeDouble(key, 0.0); }
    public double decodeDouble(String key, double defValue) { return get(key, Double.class, defValue); }
    public String getString(String key, String defValue) { return get(key, String.class, defValue); }
    public byte[] decodeBytes(String key, byte[] defValue) { return get(key, byte[].class, defValue); }

    @SuppressWarnings("unchecked")
    public Set<String> getStringSet(String key, Set<String> defValue) {
        Set<String> value = get(key, Set.class, null);
        return value == null ? defValue : new HashSet<>(value);
    }

    @SuppressWarnings("unchecked")
    public <T extends Parcelable> T decodeParcelable(String key, Class<T> type, T defValue) {
        ParcelBytes stored = get(key, ParcelBytes.class, null);
        if (stored == null) return defValue;
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(stored.bytes, 0, stored.bytes.length);
            parcel.setDataPosition(0);
            Parcelable.Creator<T> creator = (Parcelable.Creator<T>) type.getField("CREATOR").get(null);
            return creator.createFromParcel(parcel);
        } catch (ReflectiveOperationException e) {
            return defValue;
        } finally {
            parcel.recycle();
        }
    }

    /** Copies every entry of the preferences into this store and answers how many there were. */
    @SuppressWarnings("unchecked")
    public int importFromSharedPreferences(SharedPreferences preferences) {
        Map<String, ?> all = preferences.getAll();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Set) putStringSet(entry.getKey(), (Set<String>) value);
            else if (value != null) put(entry.getKey(), value);
        }
        return all.size();
    }

    /** A marshalled Parcelable, kept apart from plain bytes. */
    private static final class ParcelBytes implements Serializable {
        final byte[] bytes;
        ParcelBytes(byte[] bytes) { this.bytes = bytes; }
    }
}
