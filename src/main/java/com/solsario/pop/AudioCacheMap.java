/*
 * The cache index lives in a LinkedHashMap in insertion order, so eviction drops the entry that
 * was put in first, not the one used least recently. getItem, isCached and the other readers never
 * add entries. Only the setters go through itemFor, which creates a blank CacheItem on first use
 * and can therefore trigger an eviction. Each listener is read once into a local before it is
 * called, because other threads may replace it. The JSON that write produces is the form read
 * parses back, directory included.
 */
package com.solsario.pop;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: for each URI (the key) a CacheItem telling where its file is kept in the
 * cache directory and how its download stands. It holds at most capacity entries; past that the
 * eldest is dropped and its file deleted. It is read and written as JSON, and is shared with the
 * saver, loader and updater threads, so every instance method is synchronized.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile CacheStatusListener.CacheStatusCallback statusListener;
    public volatile DeleteListener deleteListener;

    private final int capacity;
    /**
     * read replaces this with the saved value, so the temporary-directory default only holds for
     * maps built in code.
     */
    private String directory = new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // size() already counts the new entry. With capacity 2, the third distinct key put in
            // evicts the first.
            if (size() <= AudioCacheMap.this.capacity)
                return false;
            File file = new File(eldest.getValue().path);
            // A file that is already gone counts as success. Only a failed delete of an existing
            // file reports false.
            boolean success = !file.exists() || file.delete();
            DeleteListener listener = AudioCacheMap.this.deleteListener;
            if (listener != null)
                listener.onFileDeleted(eldest.getKey(), eldest.getValue().path, success);
            // Returning true makes LinkedHashMap remove the eldest entry, but only after its file
            // has been handled.
            return true;
        }
    };

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The temporary file a download is written to before it is renamed to filePath.
     */
    static String toTempPath(String filePath) {
        return filePath + ".part";
    }

    /**
     * Not synchronized itself, so every caller must already hold the map's lock. A new key is
     * appended last, which makes it the last candidate for eviction.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            this.items.put(key, item);
        }
        return item;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = this.items.get(key);
        // An absent key yields a fresh empty item rather than null, and that item is not stored. A
        // lookup therefore never changes the map or its eviction order.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = this.items.get(key);
        // Null means the key is unknown, which callers can tell apart from any real status.
        return (item != null) ? item.status : null;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = this.items.get(key);
        return (item != null) && item.downloaded;
    }

    public synchronized boolean isFileReady(String key) {
        // The second get cannot return null, because isCached has just found the item under the
        // same lock. The exists check catches a file deleted outside the cache.
        return isCached(key) && new File(this.items.get(key).path).exists();
    }

    public synchronized String getFilePath(String key) {
        return getItem(key).path;
    }

    public synchronized String getTempPath(String key) {
        // An unknown key goes through getItem's empty item, so the result is that item's path with
        // the suffix added.
        return toTempPath(getFilePath(key));
    }

    public synchronized String getDirectory() {
        return this.directory;
    }

    /**
     * A file name in the cache directory that no other URI gets: a UUID made from the URI, then
     * the URI's last segment with every character but letters, digits, '.', '_' and '-' replaced.
     */
    public synchronized String makeFilePath(String uri) {
        // For example, a URI ending in "/a b.mp3" gives the name "a_b.mp3". With no '/' at all,
        // lastIndexOf returns -1 and the whole URI is used. A URI ending in '/' gives an empty
        // name.
        String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // nameUUIDFromBytes makes a name-based (MD5) UUID, so the same URI maps to the same path
        // on every run.
        String id = UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(this.directory, id + "_" + name).getPath();
    }

    public synchronized void setFilePath(String key, String path) {
        itemFor(key).path = path;
    }

    public synchronized void setFileFlag(String key, boolean downloaded) {
        itemFor(key).downloaded = downloaded;
    }

    public synchronized void setFileSize(String key, int size) {
        itemFor(key).size = size;
    }

    public synchronized void setFileStatus(String key, CacheItem.Status status) {
        CacheItem item = itemFor(key);
        // Setting the status an item already has does nothing and notifies no one. The listener
        // runs while this map's lock is still held.
        if (item.status != status) {
            item.status = status;
            CacheStatusListener.CacheStatusCallback listener = this.statusListener;
            if (listener != null)
                listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setFileSizeAndStatus(String key, int size, CacheItem.Status status) {
        // Both steps run under one hold of the lock, so no other thread sees the new size together
        // with the old status.
        setFileSize(key, size);
        setFileStatus(key, status);
    }

    /**
     * Puts in every entry of other, replacing this map's entry for the same key.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // This map is locked first and then other, so other cannot change while its entries are
        // copied.
        synchronized (other) {
            // A key already present keeps its place in the order but takes other's item. A new key
            // is appended and may evict this map's eldest entry, deleting its file. The CacheItem
            // objects are shared by both maps afterwards.
            this.items.putAll(other.items);
        }
    }

    public synchronized void write(OutputStream out) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("key", entry.getKey())
                    .put("path", item.path)
                    .put("downloaded", item.downloaded)
                    .put("size", item.size)
                    .put("status", item.status.name()));
        }
        JSONObject json = new JSONObject()
                .put("capacity", this.capacity)
                .put("directory", this.directory)
                .put("items", array);
        // The whole document is built in memory and written as UTF-8 in one call. The stream is
        // left open for the caller to close.
        out.write(json.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static AudioCacheMap read(InputStream in) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // The stream is read to its end in 8192-byte chunks, so the whole file is held in memory
        // before parsing.
        while ((count = in.read(buffer)) != -1)
            bytes.write(buffer, 0, count);
        JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        // No delete listener is set yet, so any entry evicted during the loop below has its file
        // deleted without notice.
        AudioCacheMap map = new AudioCacheMap(json.getInt("capacity"), null);
        map.directory = json.getString("directory");
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.path = entry.getString("path");
            item.downloaded = entry.getBoolean("downloaded");
            item.size = entry.getInt("size");
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
            // Items are put in file order. If the file holds more entries than capacity, the
            // earliest ones are evicted as the loop runs.
            map.items.put(entry.getString("key"), item);
        }
        return map;
    }
}
