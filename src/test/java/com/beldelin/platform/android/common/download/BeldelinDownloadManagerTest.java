package com.beldelin.platform.android.common.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.*;
import android.view.*;
import android.widget.TextView;

import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.BeldelinUtil;
import com.beldelin.platform.android.SdkTestSupport;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
public class BeldelinDownloadManagerTest {
    /**
     * At 200 × 1024 bytes, this gives the progress dialog its expected maximum of 200.
     */
    private static final byte[] APK = new byte[200 * 1024];
    private final List<Integer> states = new CopyOnWriteArrayList<>();
    private final List<String> ranges = new CopyOnWriteArrayList<>(), reports = new CopyOnWriteArrayList<>();
    private final CountDownLatch release = new CountDownLatch(1);
    private volatile int reportCode;
    private HttpServer server;
    private ProxySelector proxies = ProxySelector.getDefault();
    private Activity act;

    @Before
    public void setUp() throws Exception {
        // A fixed seed fills the static array with the same bytes before every test.
        new Random(5).nextBytes(APK);
        // Each test has new directories, so cached FileProvider roots from an earlier test are
        // cleared.
        SdkTestSupport.clearFileProviderRoots();
        act = Robolectric.buildActivity(Activity.class).setup().get();
        // Logging out leaves the `userId` empty in the install report URL checked below.
        Beldelin.logout(act);
        // Port 0 picks a free port. The cached pool keeps a paused "slow.apk" response from
        // blocking other requests.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        // *.apk with Range (slow.apk waits after 32 KB for release), reports get reportCode, else 404.
        server.createContext("/", ex -> {
            String uri = ex.getRequestURI().toString(), range = ex.getRequestHeaders().getFirst("Range");
            // An absolute "http:" URI can only come through the proxy, so it is recorded as a
            // report and answered with `reportCode`. Any other path that is not an APK, such as
            // "/c/missing", gets a 404. A length of -1 means no body.
            if (!uri.endsWith(".apk")) {
                if (uri.startsWith("http:")) reports.add(uri);
                ex.sendResponseHeaders(uri.startsWith("http:") ? reportCode : 404, -1);
                ex.close();
                return;
            }
            ranges.add(range);
            // Strips every non-digit from the Range header, so "bytes=32768-" gives an offset of
            // 32768. With no Range header, the whole file is sent with status 200.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            ex.sendResponseHeaders(range == null ? 200 : 206, APK.length - from);
            try (OutputStream out = ex.getResponseBody()) {
                // Only a request from offset 0 pauses. `from` is moved to 32 KB, so the write that
                // follows sends the rest after the wait.
                if (uri.endsWith("slow.apk") && from == 0) {
                    out.write(APK, 0, from = 32 * 1024);
                    out.flush();
                    // The wait is bounded, so a test that never releases still lets the handler
                    // finish.
                    release.await(5, TimeUnit.SECONDS);
                }
                out.write(APK, from, APK.length - from);
            } catch (Exception e) {
                // the downloader stopped reading
            }
        });
        server.start();
        // The install report's host is a fixed outside one: send it to this server instead.
        Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
        // Only hosts ending in ".example" go through the proxy, so the test's own localhost
        // requests stay direct.
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                return List.of(uri.getHost().endsWith(".example") ? proxy : Proxy.NO_PROXY);
            }

            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @After
    public void tearDown() {
        ProxySelector.setDefault(proxies);
        // Frees a handler that may still be paused, before the server is stopped.
        release.countDown();
        server.stop(0);
    }

    private void start(boolean confirm, String packageName, String path) {
        BeldelinDownloadManager.getInstance().init(true, confirm, true, (stat, msg) -> states.add(stat))
                .start(act, "Game", packageName, "1", "2.0", "http://localhost:" + server.getAddress().getPort() + path);
    }

    /** Clicks a button of the confirm dialog (the BeldelinDialog tags them with which). */
    private static void confirm(int which) {
        // The tag is the autoboxed `which`, so the button's tag must be an equal Integer.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(which).performClick();
    }

    private static ProgressDialog progressDialog() throws InterruptedException {
        // Waits until the positive button is shown, not just until the dialog exists, so that its
        // buttons can be clicked.
        SdkTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).isShown());
        return (ProgressDialog) ShadowDialog.getLatestDialog();
    }

    /** The last started activity installs the whole file, read through the provider, and may leave the app. */
    private void assertInstaller() throws Exception {
        // Takes the started activity off the shadow's queue, so each download's intent is read
        // once.
        Intent install = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = act.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(APK, in.readAllBytes());
        }
        StrictMode.VmPolicy policy = StrictMode.getVmPolicy();
        StrictMode.initVmDefaults(act.getApplicationInfo());
        try {
            install.prepareToLeaveProcess(act);
        } finally {
            StrictMode.setVmPolicy(policy);
        }
        String[] asked = act.getPackageManager().getPackageInfo(act.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.REQUEST_INSTALL_PACKAGES));
    }

    private static String texts(View view) {
        // Collects every TextView's text in depth-first order, each followed by "|".
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        String texts = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts += texts(((ViewGroup) view).getChildAt(i));
        }
        return texts;
    }

    @Test
    public void confirmCancelsOrDownloadsThenProgressGoesToTheBackground() throws Exception {
        start(true, "a.game", "/a/slow.apk");
        // The first start is declined and gives 0 then -102. The second is accepted, and the whole
        // run must come to 0, -102, 0, 1, 2, 3.
        confirm(DialogInterface.BUTTON_NEGATIVE);
        start(true, "a.game", "/a/slow.apk");
        confirm(DialogInterface.BUTTON_POSITIVE);
        ProgressDialog progress = progressDialog();
        assertEquals(200, progress.getMax());
        // On the progress dialog, the negative button only hides it: the download goes on and
        // finishes once it is released.
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
        release.countDown();
        SdkTestSupport.waitFor(() -> states.contains(3));
        assertEquals(List.of(0, -102, 0, 1, 2, 3), states);
        assertInstaller();
    }

    @Test
    public void progressCancelStopsAndStartingAgainResumes() throws Exception {
        // With no confirm, the progress dialog appears at once. Its positive button stops the
        // download and gives -102.
        start(false, "b.game", "/b/slow.apk");
        progressDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(0, 1, -102), states);
        // Frees the first, paused response before starting again.
        release.countDown();
        start(false, "b.game", "/b/slow.apk");
        SdkTestSupport.waitFor(() -> states.contains(3));
        assertEquals(List.of(0, 1, -102, 0, 1, 2, 3), states);
        assertNull(ranges.get(0));
        // The resumed request asks from a nonzero offset, such as "bytes=32768-", while the first
        // one sent no Range header.
        assertTrue(ranges.get(1).matches("bytes=[1-9]\\d*-"));
        assertInstaller();
    }

    @Test
    public void aFailedDownloadReportsMinus101AndNoInstallAWholeOneReportsUntilItGetsThrough() throws Exception {
        // The 404 for "/c/missing" gives -101 and a toast, and no installer is started.
        start(false, "c.game", "/c/missing");
        SdkTestSupport.waitFor(() -> states.contains(-101));
        assertEquals(List.of(0, 1, -101), states);
        assertNotNull(ShadowToast.getTextOfLatestToast());
        start(false, "d.game", "/d/app.apk");
        SdkTestSupport.waitFor(() -> states.contains(3));
        // An unknown package and the failed one send no report. That is why only the two "d.game"
        // calls below reach `reports`.
        BeldelinDownloadManager.setupComplete(act, Uri.parse("package:other.game"));
        BeldelinDownloadManager.setupComplete(act, Uri.parse("package:c.game"));
        DownloadDBHelper db = DownloadDBHelper.getInstance(act);
        reportCode = 500;
        BeldelinDownloadManager.setupComplete(act, Uri.parse("package:d.game"));
        // A 500 reply leaves `isSend` at -1, so the next call tries again. Once a 200 sets it to
        // 1, further calls send nothing, which keeps the count at 2.
        SdkTestSupport.waitFor(() -> db.getInfoByPackage("d.game").getIsSend() == -1);
        reportCode = 200;
        BeldelinDownloadManager.setupComplete(act, Uri.parse("package:d.game"));
        SdkTestSupport.waitFor(() -> db.getInfoByPackage("d.game").getIsSend() == 1);
        BeldelinDownloadManager.setupComplete(act, Uri.parse("package:d.game"));
        assertEquals(2, reports.size());
        assertEquals("http://api.stats-service.example/?act=Convert.install&deviceId=" + BeldelinUtil.getDeviceUuid(act)
                + "&userId=&packageName=d.game", reports.get(1));
    }

    @Test
    public void textsFollowTheLocation() {
        // getInstance overwrites its English texts for tw and cn only; no other test sets those.
        String[][] cases = {{"", "Notice|Ready to downloadGame\nVersion2.0|Cancel|Continue|"},
                {"tw", "下載提示|準備下載Game\n軟件版本2.0|取消|繼續|"}, {"cn", "下载提示|准备下载Game\n软件版本2.0|取消|继续|"}};
        for (String[] c : cases) {
            Beldelin.setLocation(c[0]);
            start(true, "e.game", "/e.apk");
            assertEquals(c[1], texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
            confirm(DialogInterface.BUTTON_NEGATIVE);
        }
        // Puts the default location back for the tests that follow.
        Beldelin.setLocation("");
    }
}
