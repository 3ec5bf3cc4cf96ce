package kr.co.torrorex.ipcamViewer.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import kr.co.torrorex.ipcamViewer.NASRecordedFile;

/**
 * Shared helpers for the record folder, the one-time migration flag, sorting file lists and
 * sharing a file.
 */
public class Utils {
    private static final String PREF_NAME = "ipcam_viewer";
    private static final String KEY_MIGRATION = "local_records_migrated";

    /**
     * The record root in the app's external files folder, one subfolder per camera serial. Null
     * when no external storage can be had.
     */
    public static String getRecordPath(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) return null;
        return dir.getAbsolutePath() + "/records";
    }

    /**
     * With read set, returns whether the migration has been done (false before the first time).
     * Otherwise stores value and returns it.
     */
    public static boolean handle_migration_key(Context context, boolean read, boolean value) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (read) {
            return pref.getBoolean(KEY_MIGRATION, false);
        }
        pref.edit().putBoolean(KEY_MIGRATION, value).commit();
        return value;
    }

    /**
     * Sorts the list in place by nDate, then nTime: sortType 0 puts the newest first, 1 the
     * oldest first.
     */
    public static ArrayList<NASRecordedFile> fileSort(ArrayList<NASRecordedFile> list, final int sortType) {
        Collections.sort(list, new Comparator<NASRecordedFile>() {
            @Override
            public int compare(NASRecordedFile a, NASRecordedFile b) {
                int order = a.nDate != b.nDate ? Integer.compare(a.nDate, b.nDate) : Integer.compare(a.nTime, b.nTime);
                return sortType == 1 ? order : -order;
            }
        });
        return list;
    }

    /**
     * Offers the file to other apps through the share chooser.
     */
    public static void runFileShare(Context context, File file) {
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(file.getName().endsWith(".mp4") ? "video/mp4" : "image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, "공유하기");
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
