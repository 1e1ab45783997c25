/*
 * Static helpers shared across screens: a numbered-slot value store kept in a SQLite table, a
 * launcher for the Messagebox screen, a network-state probe, an MD5 hex encoder and an APK install
 * intent. The slot store opens the database and ensures its table before every read and write, so
 * callers need no setup call of their own. Magnifying's onCreate sets SqlHelper.databasePath
 * before its first slot read. Slot numbers carry meanings chosen by callers, such as slot 10 for
 * consent and slot 1 for the overlay shape.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import app.scan.ApkDownloadTask;
import app.scan.SqlHelper;

import com.example.magnifying.Messagebox;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PrefsHelper {
    /**
     * Set by Magnifying's onCreate to the main screen.
     */
    public static Activity currentActivity;
    public static ApkDownloadTask downloadTask;

    /** Slots live in SqlHelper's magnifying.db, one row per slot number. */
    public static void openSlots() {
        // Runs before every slot access; IF NOT EXISTS makes the repeated CREATE harmless, so the
        // table appears on first use.
        new SqlHelper().openDatabase();
        SqlHelper.database.execSQL("CREATE TABLE IF NOT EXISTS slots (slot INTEGER PRIMARY KEY, value TEXT)");
    }

    public static void saveValue(String value, int slot) {
        openSlots();
        // INSERT OR REPLACE on the primary key overwrites an existing row, so a slot holds one
        // value; saving "1" and then "2" into slot 10 leaves "2".
        SqlHelper.database.execSQL("INSERT OR REPLACE INTO slots (slot, value) VALUES (?, ?)", new Object[]{slot, value});
    }

    /** The value of a slot, "" when it was never saved. */
    public static String loadValue(int slot) {
        openSlots();
        // The slot number is bound as text; the INTEGER affinity of the key column converts it
        // back to a number for the comparison.
        Cursor cursor = SqlHelper.database.rawQuery("SELECT value FROM slots WHERE slot = ?", new String[]{String.valueOf(slot)});
        // An empty cursor yields "", which callers read as never saved.
        String value = cursor.moveToFirst() ? cursor.getString(0) : "";
        cursor.close();
        return value;
    }

    /** Opens Messagebox for result; code is both the request code and the box's result code. */
    public static void showDialog(Activity activity, String title, String message, String okText, String cancelText, int icontype, String resultvalue, int code) {
        // Messagebox reads these extras by key; code is sent both as the request code and as the
        // resultCode extra, and ScreensTest shows OK returning 30 for a code of 30 but 200 for a
        // code of 0.
        Intent intent = new Intent(activity, Messagebox.class);
        intent.putExtra("title", title);
        intent.putExtra("messagetxt", message);
        intent.putExtra("okbtntxt", okText);
        intent.putExtra("cancelbtntxt", cancelText);
        intent.putExtra("icontype", icontype);
        intent.putExtra("resultvalue", resultvalue);
        intent.putExtra("resultCode", code);
        activity.startActivityForResult(intent, code);
    }

    /** The active network's type, or -1 when there is no connection. */
    public static int getNetworkState(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A missing active network and one not yet connected both give -1; otherwise the
        // ConnectivityManager TYPE_* value, such as TYPE_WIFI, is returned.
        if (info == null || !info.isConnected()) {
            return -1;
        }
        return info.getType();
    }

    /** Lower-case hex MD5 of the UTF-8 bytes. */
    public static String encode(String source) {
        try {
            // Signum 1 makes BigInteger read the 16 digest bytes as an unsigned number, so no
            // minus sign is printed.
            byte[] digest = MessageDigest.getInstance("MD5").digest(source.getBytes(StandardCharsets.UTF_8));
            // %032x restores leading zeros; a digest starting with a zero byte would otherwise
            // print fewer than 32 hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide MD5, so this branch is not expected; wrapping
            // keeps the checked exception out of callers.
            throw new IllegalStateException(e);
        }
    }

    public static void installApk(Activity activity, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK lets the installer start in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
