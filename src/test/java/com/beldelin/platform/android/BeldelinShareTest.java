/*
 * Covers BeldelinShare: saving bitmaps as PNG, sharing a local image with a watermark, and sharing
 * a downloaded image. A local HttpServer serves one red PNG. The share starts
 * BeldelinHostActivity, which copies the image to img.png and opens a chooser for result with
 * request code 115. The chooser's result is then passed back through the host, and the listener
 * reports it as text.
 */
package com.beldelin.platform.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.*;
import android.net.Uri;
import android.os.*;

import com.beldelin.platform.android.common.BeldelinHostActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class BeldelinShareTest {
    private final BeldelinShare share = BeldelinShare.getInstance();
    /**
     * Results are polled with waitFor while the listener may add to them from another thread, so a
     * concurrent list is used.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();
    private final Beldelin.DialogListener listener = (code, msg) -> results.add(code + " " + msg);
    /**
     * Counts every request so the cache can be shown to spare a second download.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private Activity act;
    private Intent chooser;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SdkTestSupport.clearFileProviderRoots();
        act = Robolectric.buildActivity(Activity.class).setup().get();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red().compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system choose a free port, which is read back with
        // getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            requests.incrementAndGet();
            boolean found = ex.getRequestURI().getPath().equals("/pic.png");
            // Any path other than /pic.png gets a 404. A length of -1 means no body is sent.
            ex.sendResponseHeaders(found ? 200 : 404, found ? png.size() : -1);
            if (found) ex.getResponseBody().write(png.toByteArray());
            ex.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static Bitmap red() {
        // 40 by 20 gives the 800 pixels read back in the watermark check.
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return bitmap;
    }

    private File image(String name) {
        return new File(act.getExternalFilesDir("Images"), name + ".png");
    }

    /** Creates the host activity the share started and checks it started the chooser for img.png. */
    private Activity shareHost() throws InterruptedException {
        Intent[] started = new Intent[1];
        // The assignment inside the condition keeps the popped intent, because each call to
        // getNextStartedActivity removes it.
        SdkTestSupport.waitFor(() -> (started[0] = shadowOf(act).getNextStartedActivity()) != null);
        assertEquals(BeldelinHostActivity.class.getName(), started[0].getComponent().getClassName());
        Activity host = Robolectric.buildActivity(BeldelinHostActivity.class, started[0]).setup().get();
        ShadowActivity.IntentForResult forResult = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(115, forResult.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, forResult.intent.getAction());
        Intent send = forResult.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Every share goes out as img.png under the provider's images root, whatever the source
        // image's name.
        assertEquals("content://com.beldelin.fileprovider/images/img.png", uri.toString());
        chooser = forResult.intent;
        // The chooser was started for result and also appears as an ordinary started activity,
        // which is consumed here so the later check finds none left.
        assertSame(chooser, shadowOf(host).getNextStartedActivity());
        return host;
    }

    @Test
    public void saveImgInGameDirWritesThePng() {
        String path = share.saveImgInGameDir(act, red(), "shot");
        assertEquals(image("shot").getPath(), path);
        Bitmap saved = BitmapFactory.decodeFile(path);
        assertEquals(40, saved.getWidth());
        assertEquals(Color.RED, saved.getPixel(3, 3));

        // Without external storage the image goes to files/Images, which must be created.
        Context internalOnly = new ContextWrapper(act) {
            @Override
            public File getExternalFilesDir(String type) {
                return null;
            }
        };
        path = share.saveImgInGameDir(internalOnly, red(), "inside");
        assertEquals(new File(act.getFilesDir(), "Images/inside.png").getPath(), path);
        assertTrue(new File(path).isFile());
    }

    @Test
    public void shareLocalImgSharesTheWatermarkedImageAndHandsBackTheResult() throws Exception {
        String path = share.saveImgInGameDir(act, red(), "local");
        share.shareLocalImg(act, "T", "WWW", path + ".missing", 20, 20, 10, Color.WHITE, listener);
        share.shareLocalImg(act, "T", "WWW", path, 20, 20, 10, Color.WHITE, listener);
        Activity host = shareHost();
        int[] pixels = new int[800];
        BitmapFactory.decodeFile(image("img").getPath()).getPixels(pixels, 0, 40, 0, 0, 40, 20);
        // A pixel that is no longer red shows the text was drawn onto the shared copy.
        assertTrue(Arrays.stream(pixels).anyMatch(p -> p != Color.RED));

        shadowOf(host).receiveResult(chooser, Activity.RESULT_OK, null);
        // RESULT_OK is -1, so the listener gets "-1 share complete", and the share of the missing
        // file reported nothing.
        assertEquals(List.of("-1 share complete"), results);
        assertTrue(host.isFinishing());
        // Only one host was ever started: the share of the missing file started none.
        assertNull(shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void shareWebImgDownloadsOnceAndReportsAFailedDownload() throws Exception {
        String url = "http://localhost:" + server.getAddress().getPort() + "/pic.png";
        share.shareWebImg(act, "T", "", url, 0, 0, 0, 0, listener);
        shareHost();
        // Downloads are cached under the md5 of the URL in the Images directory.
        assertTrue(image(BeldelinUtil.md5(url)).exists());
        // A share without a listener still closes its host when the chooser returns.
        share.shareWebImg(act, "T", null, url, 0, 0, 0, 0, null);
        Activity host = shareHost();
        // The second share of the same URL was served from that cache: the server saw one request.
        assertEquals(1, requests.get());
        shadowOf(host).receiveResult(chooser, Activity.RESULT_OK, null);
        assertTrue(host.isFinishing());

        // A failed download caches nothing, so the next share of that url downloads again.
        String missing = url.replace("pic", "none");
        share.shareWebImg(act, "T", "", missing, 0, 0, 0, 0, listener);
        // A 404 is reported as "-1 share pic error" and leaves no cached file behind.
        SdkTestSupport.waitFor(() -> results.contains("-1 share pic error"));
        assertFalse(image(BeldelinUtil.md5(missing)).exists());
    }
}
