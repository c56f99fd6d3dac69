// Stand-in for the device's media store (authority "media") under Robolectric: it serves the pictures and videos
// found under one folder, with the columns the gallery reads, their files, and a thumbnail for each Motion JPEG video
// (its first frame), as the device's store would make one. Other videos get no thumbnail: there is no video decoder.
package mediastore;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class FolderMediaStore extends ContentProvider {
    private static final List<String> IMAGES = Arrays.asList("jpg", "jpeg", "png", "gif", "webp", "bmp");
    private static final List<String> VIDEOS = Arrays.asList("mp4", "3gp", "m4v", "mov");
    private static File folder;

    /** The folder whose files the store serves. */
    public static void setFolder(File mediaFolder) {
        folder = mediaFolder;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Every media file under the folder, in the order of their paths (as scanned); a file's id is its place, plus one. */
    private static List<File> files() {
        List<File> found = new ArrayList<>();
        collect(folder, found);
        found.sort(Comparator.comparing(File::getPath));
        return found;
    }

    private static void collect(File dir, List<File> found) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) collect(child, found);
            else if (IMAGES.contains(extension(child)) || VIDEOS.contains(extension(child))) found.add(child);
        }
    }

    private static String extension(File file) {
        String name = file.getName();
        return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        boolean thumbnails = path.contains("thumbnails");
        List<String> kind = path.contains("video") ? VIDEOS : IMAGES;
        // With a null projection this stub returns only _ID and DATA, whereas the real provider
        // returns all of its columns.
        String[] columns = projection != null ? projection : new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA};
        MatrixCursor cursor = new MatrixCursor(columns);
        List<File> files = files();
        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            // A row's id is its place among all media files sorted by path, plus one, so adding or
            // removing a file shifts later ids; the real media store keeps each row's id.
            long id = i + 1;
            if (!kind.contains(extension(file))) continue;
            // The selection string and sortOrder are ignored in this stub, unlike the real
            // provider, which filters and sorts by them; only a thumbnail query reads
            // selectionArgs[0], as the video id.
            if (thumbnails ? !String.valueOf(id).equals(selectionArgs[0]) : path.size() > 3 && Long.parseLong(path.get(3)) != id) continue;
            File data = thumbnails ? thumbnail(file, id) : file;
            if (data == null) continue;
            Object[] row = new Object[columns.length];
            for (int c = 0; c < columns.length; c++) row[c] = value(columns[c], file, data, id);
            cursor.addRow(row);
        }
        return cursor;
    }

    private static Object value(String column, File file, File data, long id) {
        switch (column) {
            case MediaStore.MediaColumns._ID: return id;
            case MediaStore.MediaColumns.DATA: return data.getPath();
            case MediaStore.MediaColumns.DISPLAY_NAME: return file.getName();
            case MediaStore.MediaColumns.BUCKET_ID: return file.getParentFile().getPath().hashCode();
            case MediaStore.MediaColumns.BUCKET_DISPLAY_NAME: return file.getParentFile().getName();
            case MediaStore.MediaColumns.DATE_MODIFIED: return file.lastModified() / 1000;
            case MediaStore.MediaColumns.SIZE: return file.length();
            case MediaStore.Video.VideoColumns.DURATION: return durationMs(file);
            default: return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = query(uri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (!cursor.moveToFirst()) throw new FileNotFoundException(uri.toString());
            // The mode argument is ignored and files always open read-only, unlike the real
            // provider, which honours write modes.
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    /** The first frame of a Motion JPEG video, written to the cache, or null for another codec. */
    private File thumbnail(File video, long id) {
        try {
            ByteBuffer mp4 = ByteBuffer.wrap(Files.readAllBytes(video.toPath()));
            int table = box(mp4, 0, mp4.limit(), "moov", "trak", "mdia", "minf", "stbl");
            int entry = box(mp4, table + 8, table + mp4.getInt(table), "stsd") + 16;
            if (!"jpeg".equals(type(mp4, entry + 4))) return null;
            int sizes = box(mp4, table + 8, table + mp4.getInt(table), "stsz");
            int offsets = box(mp4, table + 8, table + mp4.getInt(table), "stco");
            int size = mp4.getInt(sizes + 12) != 0 ? mp4.getInt(sizes + 12) : mp4.getInt(sizes + 20);
            File thumb = new File(getContext().getCacheDir(), "media-thumbs/" + id + ".jpg");
            thumb.getParentFile().mkdirs();
            Files.write(thumb.toPath(), Arrays.copyOfRange(mp4.array(), mp4.getInt(offsets + 16), mp4.getInt(offsets + 16) + size));
            return thumb;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** A video's length from its movie header (mvhd), in milliseconds. */
    private static long durationMs(File video) {
        try {
            ByteBuffer mp4 = ByteBuffer.wrap(Files.readAllBytes(video.toPath()));
            int header = box(mp4, 0, mp4.limit(), "moov", "mvhd");
            boolean longDates = mp4.get(header + 8) == 1;
            long timescale = mp4.getInt(header + (longDates ? 28 : 20));
            long duration = longDates ? mp4.getLong(header + 32) : mp4.getInt(header + 24) & 0xffffffffL;
            return duration * 1000 / timescale;
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    /** The offset of the box at the end of [path], searched from [start] to [end] and then inside each box found. */
    private static int box(ByteBuffer mp4, int start, int end, String... path) {
        int at = start;
        for (int level = 0; level < path.length; level++) {
            while (at < end && !path[level].equals(type(mp4, at + 4))) at += mp4.getInt(at);
            if (at >= end) throw new IllegalArgumentException("no box " + path[level]);
            if (level < path.length - 1) {
                end = at + mp4.getInt(at);
                at += 8;
            }
        }
        return at;
    }

    private static String type(ByteBuffer mp4, int at) {
        return new String(mp4.array(), at, 4, java.nio.charset.StandardCharsets.US_ASCII);
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor cursor = query(uri, new String[] {MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            if (!cursor.moveToFirst()) return null;
            String extension = extension(new File(cursor.getString(0)));
            return (IMAGES.contains(extension) ? "image/" : "video/") + extension.replace("jpg", "jpeg");
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // This stub rejects every write, unlike the real media store, which accepts insert, update
        // and delete.
        throw new UnsupportedOperationException("the media store stand-in is read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the media store stand-in is read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the media store stand-in is read-only");
    }
}
