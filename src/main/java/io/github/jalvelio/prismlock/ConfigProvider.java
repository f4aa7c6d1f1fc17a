/*
 * Exposes the module's private "cfg" preferences to callers running under this app's UID or the
 * system UID. query returns the settings as one row, and openFile streams imported dark or light
 * artwork read-only. insert, delete and update do nothing. A change to the "ver" preference sends
 * a change notification on the config URI so that observers reload.
 */
package io.github.jalvelio.prismlock;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;

import java.io.FileNotFoundException;

public class ConfigProvider extends ContentProvider {
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly, so a
     * listener that is only a local could be collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener changes;

    @Override
    public boolean onCreate() {
        changes = (prefs, key) -> {
            // Only an edit to "ver" notifies observers, so edits to other keys stay unseen until
            // the version changes.
            if ("ver".equals(key)) {
                getContext().getContentResolver().notifyChange(Hook.CFG, null);
            }
        };
        prefs().registerOnSharedPreferenceChangeListener(changes);
        return true;
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences("cfg", Context.MODE_PRIVATE);
    }

    private void enforceReader() {
        int caller = Binder.getCallingUid();
        // Calls made in-process carry this app's UID and pass. Any other UID except the system's
        // gets a SecurityException.
        if (caller != android.os.Process.myUid() && caller != android.os.Process.SYSTEM_UID)
            throw new SecurityException("Only the module and system biometrics may read this provider");
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        enforceReader();
        if (!"/cfg".equals(uri.getPath())) throw new IllegalArgumentException("Unknown path");
        var p = prefs();
        // Readers fetch columns by index, so this order is fixed: ver is column 4, enabled 5, icon
        // 6 and animation 7. enabled defaults to true and is sent as 1 or 0, and a missing ver
        // reads as 0.
        MatrixCursor cursor = new MatrixCursor(new String[]{"size", "stroke10",
                "dark_kind", "light_kind", "ver", "enabled", "icon", "animation"});
        cursor.addRow(new Object[]{
                p.getInt("size", Icons.DEF_SIZE),
                p.getInt("stroke10", Icons.DEF_STROKE10),
                p.getString("dark_kind", ""),
                p.getString("light_kind", ""),
                p.getLong("ver", 0L),
                p.getBoolean("enabled", true) ? 1 : 0,
                p.getString("icon", ""),
                p.getString("animation", "")
        });
        return cursor;
    }

    @Override public android.os.ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        enforceReader();
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        String side = uri.getLastPathSegment();
        // Only the last path segment matters. The stored <side>_kind becomes the file extension,
        // so side "dark" with kind "png" opens custom_dark.png in the files directory.
        if (!"dark".equals(side) && !"light".equals(side)) throw new FileNotFoundException();
        String kind = prefs().getString(side + "_kind", "");
        java.io.File f = new java.io.File(getContext().getFilesDir(), "custom_" + side + "." + kind);
        // An empty kind means nothing was imported for that side.
        if (kind.isEmpty() || !f.exists()) throw new FileNotFoundException();
        return android.os.ParcelFileDescriptor.open(f,
                android.os.ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    @Override public String getType(Uri u) { return null; }
}
