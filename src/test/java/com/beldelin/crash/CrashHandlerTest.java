/*
 * Checks under Robolectric that CrashHandler writes crash.txt in the app's external files folder
 * for Java and native crashes and shows a toast. It also checks that Java crashes are passed on to
 * the handler that was installed before it. External storage is marked mounted before each test,
 * because the file is read from there.
 */
package com.beldelin.crash;

import static org.junit.Assert.*;

import android.app.Application;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void mountExternalStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private String crashFile() throws Exception {
        return new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), "crash.txt").toPath()));
    }

    private static void waitForToast() throws InterruptedException {
        // Polls up to 100 times at 20 ms, about two seconds in all, because the toast may be
        // posted from another thread after the crash call returns.
        for (int i = 0; i < 100 && ShadowToast.shownToastCount() == 0; i++) Thread.sleep(20);
        assertTrue(ShadowToast.shownToastCount() > 0);
    }

    @Test
    public void uncaughtExceptionOnAnyThreadIsSavedShownAndHandedOn() throws Exception {
        AtomicReference<Throwable> previous = new AtomicReference<>();
        // Set before init so that CrashHandler finds it as the previous handler; the first
        // assertion proves it was still called.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.set(e));
        CrashHandler.init(app);
        CrashHandler.AddCustomInfo("role", "42");
        // An entry without a value must not keep the stack trace out of the file.
        CrashHandler.AddCustomInfo("guild", null);

        // Thrown on a separate thread to show that the handler covers every thread, not just the
        // main one.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("outer", new ArithmeticException("inner cause"));
        });
        worker.start();
        worker.join();

        assertTrue(previous.get() instanceof IllegalStateException);
        String text = crashFile();
        // The file must start with a timestamp line and then a line reading java crash, before
        // anything else.
        assertTrue(text.matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\njava crash\n.*"));
        assertTrue(text.contains("role=42\n"));
        assertTrue(text.contains("guild=null\n"));
        assertTrue(text.contains("IllegalStateException: outer"));
        assertTrue(text.contains("ArithmeticException: inner cause"));
        waitForToast();
    }

    @Test
    public void nativeSignalIsSavedAndTheLibraryAnswers() throws Exception {
        CrashHandler.init(app);
        assertEquals("crashhandler 1.0", CrashHandler.getJniVersion());
        // The JVM itself does not catch SIGABRT (6): initJni's handler shows in the caught mask.
        String status = new String(Files.readAllBytes(new File("/proc/self/status").toPath()));
        String caught = status.replaceAll("(?s).*SigCgt:\\s*([0-9a-f]+).*", "$1");
        // SigCgt is hexadecimal, and signal n is bit n-1, so shifting by 5 and masking reads
        // signal 6.
        assertEquals(1, (Long.parseUnsignedLong(caught, 16) >> (6 - 1)) & 1);
        // Drives the native report path with signal 11 directly, without raising a real signal.
        CrashHandler.onNativeExcetion(11);
        String text = crashFile();
        assertTrue(text.contains("\nnative crash\n"));
        // The signal number is the file's last line.
        assertTrue(text.endsWith("signal 11\n"));
        waitForToast();
    }
}
