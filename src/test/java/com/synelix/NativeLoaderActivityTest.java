/*
 * Calls NativeLoaderActivity's static DoSmth with the application and expects a long toast to have
 * been shown. It then calls ll() and idles the main looper; nothing is checked after that, so the
 * test passes as long as neither step throws.
 */
package com.synelix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NativeLoaderActivityTest {
    @Test
    public void showsItsToastAndLoadsItsLibraryOnTheMainLooper() {
        NativeLoaderActivity.DoSmth(RuntimeEnvironment.getApplication());
        Toast toast = ShadowToast.getLatestToast();
        assertNotNull(toast);
        assertEquals(Toast.LENGTH_LONG, toast.getDuration());

        NativeLoaderActivity.ll();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
