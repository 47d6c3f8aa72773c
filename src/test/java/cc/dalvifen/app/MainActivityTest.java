/*
 * Checks under Robolectric which url MainActivity's WebView ends on: the shop at start, a bind
 * link that comes in as a tapped link, or one found in the clipboard when the window gains focus.
 * Each helper builds a fresh activity, drives one event and reads the last loaded url, so a
 * refused link shows as the shop url staying put.
 */
package cc.dalvifen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String SHOP = "https://app.counterhub.example";
    private static final String BIND = "/bind/0123456789abcdef0123456789abcdef01234567";

    private final Context app = RuntimeEnvironment.getApplication();
    private final ClipboardManager clipboard =
        (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);

    @Before
    public void debugBuild() {
        // A debug build: the links are tested without the self update.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    }

    /**
     * Backdates firstInstallTime in the shadow package info, which decides whether a clipboard
     * link is taken, as the tests below show; 31 minutes is 1,860,000 ms before now.
     */
    private void installedMinutesAgo(long minutes) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
            .firstInstallTime = System.currentTimeMillis() - minutes * 60 * 1000L;
    }

    /**
     * Idles the main looper so posted work runs, then takes the WebView as the first child of the
     * content view, where the bridge puts it, and returns the url last passed to loadUrl.
     */
    private static String lastLoaded(ActivityController<MainActivity> c) {
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = c.get().findViewById(android.R.id.content);
        return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
    }

    /**
     * Setup already loads the shop and the link then arrives through onNewIntent, so an ignored
     * link leaves the shop as the last url.
     */
    private static String open(String link, int flags) {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(flags));
        return lastLoaded(c);
    }

    /**
     * The clip is in place before setup, and the focus gain is what makes the activity look at it.
     */
    private String focusWithClipboard(String text) {
        clipboard.setPrimaryClip(ClipData.newPlainText("link", text));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.windowFocusChanged(true);
        return lastLoaded(c);
    }

    @Test
    public void startOpensTheShopInTheWebView() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(SHOP, lastLoaded(c));
    }

    @Test
    public void tappedBindLinkOpensAndAnythingElseIsIgnored() {
        assertEquals(SHOP + BIND, open(SHOP + BIND, 0));
        // Upper case and too short, another host, another path, plain http and a link replayed
        // from recents are all refused.
        assertEquals(SHOP, open(SHOP + "/bind/0123456789ABCDEF", 0));
        assertEquals(SHOP, open("https://evil.example" + BIND, 0));
        assertEquals(SHOP, open(SHOP + "/login", 0));
        assertEquals(SHOP, open("http://app.counterhub.example" + BIND, 0));
        assertEquals(SHOP, open(SHOP + BIND, Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
    }

    @Test
    public void bindLinkInClipboardOpensOncePerFreshInstall() {
        installedMinutesAgo(1);
        assertEquals(SHOP + BIND, focusWithClipboard(SHOP + BIND));
        // A taken link is cleared from the clipboard, and even put back it opens nothing in a
        // second activity, so the once-only mark outlives the activity.
        assertFalse(clipboard.hasPrimaryClip());
        assertEquals(SHOP, focusWithClipboard(SHOP + BIND));
    }

    @Test
    public void clipboardIsLeftAloneOutsideItsWindow() {
        // A 31-minute-old install and plain text are passed over; at 3 and 4 minutes a tapped
        // link, by onNewIntent or as the launching intent, wins over the clipboard and the clip
        // stays as it was.
        installedMinutesAgo(31);
        assertEquals(SHOP, focusWithClipboard(SHOP + BIND));
        installedMinutesAgo(2);
        assertEquals(SHOP, focusWithClipboard("see you at the shop"));
        installedMinutesAgo(3);
        clipboard.setPrimaryClip(ClipData.newPlainText("link", SHOP + BIND));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // The tapped link differs from the clipboard one by the replace, so the loaded url shows
        // which source won.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(SHOP + BIND.replace('0', '1'))));
        c.windowFocusChanged(true);
        assertEquals(SHOP + BIND.replace('0', '1'), lastLoaded(c));
        assertEquals(SHOP + BIND, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        installedMinutesAgo(4);
        c = Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_VIEW, Uri.parse(SHOP + BIND.replace('0', '2')))).setup();
        c.windowFocusChanged(true);
        assertEquals(SHOP + BIND.replace('0', '2'), lastLoaded(c));
        assertEquals(SHOP + BIND, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
