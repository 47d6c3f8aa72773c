/*
 * Routes shop phone bind links into the Capacitor web view and, once per release process, starts
 * the self update check. A bind link can come from a new intent, from the launch intent at first
 * window focus, or from the clipboard shortly after install, in that order of priority. The
 * clipboardLooked flag and a preference holding the install time make sure each source is tried at
 * most once. Every link passes bindPathOf, and load joins the accepted path to the server base
 * before loading it.
 */
package cc.dalvifen.app;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

import java.util.regex.Pattern;

public class MainActivity extends BridgeActivity {

    private static final String TAG = "DalviFenBind";
    private static final String PREFS = "dalvifen_bind";
    private static final String CHECKED_FOR = "clipboard_checked_for_install";
    private static final long CLIPBOARD_WINDOW_MS = 30 * 60 * 1000L;

    // Only a real bind token, never a login or reset path.
    private static final Pattern BIND_PATH =
        Pattern.compile("^/bind/[0-9a-f]{40}/?$");

    /**
     * Static, so an activity recreated after a rotation does not check again; a new process starts
     * over at false.
     */
    private static boolean updateChecked = false; // once per process
    /**
     * Per activity instance; the first focus gain flips it, so the launch intent and clipboard
     * look happen once per instance.
     */
    private boolean clipboardLooked = false;      // a link from a cold start goes first

    @Override
    public void onResume() {
        super.onResume();
        // Only a release build updates itself.
        if (!updateChecked
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            // Set before the check starts, so a quick second resume cannot start another one.
            updateChecked = true;
            Updater.check(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) return;

        // An open from the recents list is a resume, not a fresh link.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return;

        String path = bindPathOf(intent.getData());
        if (path == null) return;

        clipboardLooked = true; // a live link beats anything sitting in the clipboard
        // Spends this install's one clipboard look, so a later cold start does not open a stale
        // clipboard link as well.
        markClipboardChecked();
        load(path);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Waits for focus because the launch intent is settled by then.
        if (!hasFocus || clipboardLooked) return;
        clipboardLooked = true; // the cold start attempt has passed, look once now
        Intent launch = getIntent();
        // A launch from recents repeats the old intent, so its data is ignored.
        String path = (launch.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0
            ? null : bindPathOf(launch.getData());
        if (path != null) { // the link the app was started with goes first
            markClipboardChecked();
            load(path);
            return;
        }
        pickUpFromClipboard();
    }

    // Opens a shop phone link left in the clipboard, once per install and only
    // shortly after the install.
    private void pickUpFromClipboard() {
        try {
            long installedAt = getPackageManager()
                .getPackageInfo(getPackageName(), 0).firstInstallTime;

            SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
            // Equal only when this exact install was already seen; a reinstall gets a new
            // firstInstallTime and one fresh look.
            if (prefs.getLong(CHECKED_FOR, 0) == installedAt) {
                Log.i(TAG, "clipboard: already checked for this install");
                return;
            }
            // Recorded before the time window check, so a launch outside the window still spends
            // the look and no later launch tries again.
            prefs.edit().putLong(CHECKED_FOR, installedAt).apply();

            // Example: installed 10 minutes ago gives 600000 ms, under the 1800000 ms window, so
            // the clipboard is read.
            if (System.currentTimeMillis() - installedAt > CLIPBOARD_WINDOW_MS) {
                Log.i(TAG, "clipboard: installed too long ago");
                return;
            }

            ClipboardManager cm =
                (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (cm == null || !cm.hasPrimaryClip()) {
                Log.i(TAG, "clipboard: empty");
                return;
            }

            ClipDescription desc = cm.getPrimaryClipDescription();
            boolean wanted = desc != null && (
                desc.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)
                || desc.hasMimeType(ClipDescription.MIMETYPE_TEXT_URILIST)
                || desc.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML));
            if (!wanted) {
                // A picture or a file is never what we are looking for.
                return;
            }

            ClipData clip = cm.getPrimaryClip();
            if (clip == null || clip.getItemCount() == 0) return;
            // Only the first item is read; coerceToText turns a URI or HTML clip into text as
            // well.
            CharSequence text = clip.getItemAt(0).coerceToText(this);
            if (text == null) return;

            // Trimmed because copied links often carry a trailing space or newline.
            String path = bindPathOf(Uri.parse(text.toString().trim()));
            if (path == null) {
                Log.i(TAG, "clipboard: not a shop phone link");
                return;
            }

            // Drop the link so a hard close does not send them the same way next time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // On older releases there is no clear call, so an empty plain text clip replaces
                // it.
                cm.clearPrimaryClip();
            } else {
                cm.setPrimaryClip(ClipData.newPlainText("", ""));
            }

            load(path);
        } catch (Exception ignored) {
        }
    }

    // Null for anything that is not our host, our path, our token.
    private String bindPathOf(Uri u) {
        if (u == null) return null;
        String scheme = u.getScheme();
        // Only web links; custom schemes are never accepted here.
        if (!"https".equals(scheme) && !"http".equals(scheme)) return null;
        String host = u.getHost();
        if (host == null) return null;
        if (!host.equals("app.counterhub.example") && !host.equals(serverHost())) return null;
        // Plain http is allowed only for a configured server host that differs from the fixed
        // default host. Example: http on the default host is rejected even when the server URL
        // points there.
        if ("http".equals(scheme)
            && (!host.equals(serverHost()) || host.equals("app.counterhub.example"))) return null;
        String path = u.getPath();
        // The whole path must match, so a bind token followed by any further segment is rejected.
        if (path == null || !BIND_PATH.matcher(path).matches()) return null;
        return path;
    }

    private String serverBase() {
        // Uses the bridge's configured server URL, falling back to the fixed default host when it
        // is missing or empty.
        String base = bridge != null ? bridge.getServerUrl() : null;
        if (base == null || base.isEmpty()) base = "https://app.counterhub.example";
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        return base;
    }

    private String serverHost() {
        String h = Uri.parse(serverBase()).getHost();
        return h != null ? h : "app.counterhub.example";
    }

    private void load(String path) {
        if (bridge == null) return;
        final WebView wv = bridge.getWebView();
        if (wv == null) return;
        final String url = serverBase() + path;
        Log.i(TAG, "opening the shop phone link");
        // Posted to the web view's queue so loadUrl runs on the thread that owns it, even when
        // called during a lifecycle callback.
        wv.post(() -> wv.loadUrl(url));
    }

    // A reopen of the same install is not fresh, so it does not get a second look.
    private void markClipboardChecked() {
        try {
            long installedAt = getPackageManager()
                .getPackageInfo(getPackageName(), 0).firstInstallTime;
            getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putLong(CHECKED_FOR, installedAt).apply();
        } catch (Exception ignored) {
        }
    }
}
