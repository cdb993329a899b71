/*
 * Scans MediaStore images newest first and groups them into ImageBucket folders keyed by bucket
 * id, keeping one result for the whole process. getHelper creates the single instance.
 * getImagesBucketList returns a copy of the cached list, scanning first when nothing is cached or
 * a refresh is asked for.
 */
package com.brivazo.tt.ui.adapter.album;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.brivazo.tt.utils.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the phone's gallery (MediaStore images) grouped by folder. The scan is kept and reused
 * until a refresh is asked for.
 */
public class AlbumHelper {

    private static AlbumHelper instance;
    private final Context context;
    private List<ImageBucket> buckets;

    private AlbumHelper(Context context) {
        // Holding the application context keeps this singleton from retaining an activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized AlbumHelper getHelper(Context context) {
        if (instance == null) {
            instance = new AlbumHelper(context);
        }
        return instance;
    }

    /**
     * The gallery's folders in the order of their newest picture; refresh scans again, else the
     * last scan is returned. Folders without a name go under "".
     */
    public synchronized List<ImageBucket> getImagesBucketList(boolean refresh) {
        if (buckets == null || refresh) {
            List<ImageBucket> scanned = scan();
            // A failed scan returns an empty list and leaves any earlier result cached.
            if (scanned == null) {
                return new ArrayList<>();
            }
            buckets = scanned;
        }
        // Only the list is copied; the ImageBucket objects inside are shared with the cache.
        return new ArrayList<>(buckets);
    }

    private List<ImageBucket> scan() {
        // Insertion order is kept and rows arrive newest first, so each folder's position follows
        // its newest picture.
        Map<String, ImageBucket> byId = new LinkedHashMap<>();
        String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        try (Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Images.Media.DATE_MODIFIED + " desc")) {
            // A null cursor skips the loop and yields an empty list.
            while (c != null && c.moveToNext()) {
                String path = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                if (path == null) {
                    continue;
                }
                String bucketId = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID));
                String name = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                // Rows without a bucket id are grouped by name; when both are null the key is
                // "null".
                String key = bucketId != null ? bucketId : String.valueOf(name);
                ImageBucket bucket = byId.get(key);
                if (bucket == null) {
                    bucket = new ImageBucket(name == null ? "" : name);
                    byId.put(key, bucket);
                }
                // Images join their folder in cursor order, so each folder's list is also newest
                // first.
                bucket.getImageList().add(new ImageItem(
                        c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media._ID)), path));
            }
        } catch (Exception e) {
            Logger.getLogger(AlbumHelper.class).e("gallery scan failed: %s", e);
            return null;
        }
        return new ArrayList<>(byId.values());
    }
}
