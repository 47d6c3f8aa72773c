/*
 * Checks a public JSON file for a newer Android build, asks the user, then downloads and hands the
 * archive to the system installer. check fetches and compares on a background thread, then posts
 * the dialog to the main thread. Update goes to download, which saves into the cache, checks the
 * archive's package name, and calls install back on the main thread. Later stores the decline time
 * per version code, which silences the question for twelve hours.
 */
package cc.dalvifen.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

// Self update from a public version file.
final class Updater {

    private static final String TAG = "DalviFenUpdate";
    static final String VERSION_URL =
        "https://downloads.counterhub.example/storage/v1/object/public/downloads/version.json";
    private static final String PREFS = "dalvifen_update";
    private static final long LATER_MS = 12 * 60 * 60 * 1000L;

    private Updater() {}

    static void check(Activity activity) {
        new Thread(() -> {
            try {
                String body = read(VERSION_URL);
                // Expects an "android" object; a missing versionCode or url throws and ends the
                // check.
                JSONObject android = new JSONObject(body).getJSONObject("android");

                long latest = android.getLong("versionCode");
                String name = android.optString("versionName", "");
                String url = android.getString("url");

                long installed = currentCode(activity);
                Log.i(TAG, "installed " + installed + ", latest " + latest);

                // Equal or lower codes are ignored, so a server that lists an older build never
                // offers a downgrade.
                if (latest <= installed) return;
                if (declinedRecently(activity, latest)) return;

                new Handler(Looper.getMainLooper())
                    .post(() -> ask(activity, latest, name, url));
            } catch (Exception e) {
                // No network, a bad file, anything: the app opens either way.
                Log.i(TAG, "no update check: " + e.getMessage());
            }
        }).start();
    }

    private static long currentCode(Context context) throws Exception {
        PackageInfo info = context.getPackageManager()
            .getPackageInfo(context.getPackageName(), 0);
        // The long version code exists only from Android P; older releases return the int field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return info.getLongVersionCode();
        }
        return info.versionCode;
    }

    private static boolean declinedRecently(Activity activity, long code) {
        long at = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong("later_" + code, 0);
        // Example: a decline five hours ago is within the 12 hour window, so true. Keys carry the
        // code, so a newer version asks again at once.
        return at > System.currentTimeMillis() - LATER_MS;
    }

    private static void ask(Activity activity, long code, String name, String url) {
        // The dialog is posted after network work, so the activity may already be closing and must
        // not get a dialog.
        if (activity.isFinishing()) return;
        new AlertDialog.Builder(activity)
            .setTitle("A new DalviFen is ready")
            .setMessage("Version " + name + ". It takes about a minute, and your shop stays as it is.")
            .setPositiveButton("Update", (d, w) -> download(activity, code, url))
            .setNegativeButton("Later", (d, w) ->
                activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putLong("later_" + code, System.currentTimeMillis()).apply())
            .show();
    }

    private static void download(Activity activity, long code, String url) {
        // Not cancelable, so the user cannot leave it during the download; the main thread
        // dismisses it afterwards.
        AlertDialog progress = new AlertDialog.Builder(activity)
            .setTitle("Downloading the update")
            .setMessage("One moment.")
            .setCancelable(false)
            .show();

        new Thread(() -> {
            File file = new File(new File(activity.getCacheDir(), "updates"),
                "dalvifen-" + code + ".apk");
            boolean ok = false;
            try {
                File dir = file.getParentFile();
                if (dir != null && !dir.exists() && !dir.mkdirs()) {
                    throw new Exception("no folder");
                }
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(60000);
                try (InputStream in = conn.getInputStream();
                     FileOutputStream out = new FileOutputStream(file)) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                }
                // An empty file or an archive for another package is treated as a failed download.
                ok = file.length() > 0 && isOwnPackage(activity, file);
            } catch (Exception e) {
                Log.i(TAG, "download failed: " + e.getMessage());
            }

            // Copied into an effectively final local so the lambda can read it.
            boolean downloaded = ok;
            new Handler(Looper.getMainLooper()).post(() -> {
                progress.dismiss();
                if (downloaded) {
                    install(activity, file);
                } else {
                    new AlertDialog.Builder(activity)
                        .setMessage("The update did not download. Try again later.")
                        .setPositiveButton("OK", null)
                        .show();
                }
            });
        }).start();
    }

    // The archive has to be a build of this very app; the installer then
    // holds it to the signature of the installed one.
    private static boolean isOwnPackage(Context context, File file) {
        PackageInfo info = context.getPackageManager()
            .getPackageArchiveInfo(file.getPath(), 0);
        return info != null && context.getPackageName().equals(info.packageName);
    }

    private static void install(Activity activity, File file) {
        // A content uri, or Android refuses to hand the file to the installer.
        Uri uri = FileProvider.getUriForFile(activity,
            activity.getPackageName() + ".fileprovider", file);
        Intent go = new Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(go);
    }

    private static String read(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection)
            new URL(url + "?t=" + System.currentTimeMillis()).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.setUseCaches(false);
        try (InputStream in = conn.getInputStream();
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }
}
