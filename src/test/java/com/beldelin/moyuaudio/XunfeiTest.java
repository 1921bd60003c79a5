/*
 * Drives one Xunfei instance through recording, raw PCM playback, AAC conversion, AAC playback and
 * device reset, with Robolectric shadows standing in for the audio hardware. The recorder reads
 * from a shadow source. The PCM player is an AsyncTask whose writes are caught by an AudioTrack
 * listener. MediaPlayer data sources are registered in advance. The calls must run in this order,
 * because later steps reuse the v1.pcm file recorded first and the shared cache directory.
 */
package com.beldelin.moyuaudio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Looper;

import com.beldelin.platform.android.SdkTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class XunfeiTest {

    @Test
    public void recordsPlaysAndConvertsAVoice() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Clears the static writer left by any earlier run, so the log assertions below see the
        // writer that init sets up.
        LogWriter.mLogWriter = null;
        Xunfei xunfei = new Xunfei();
        xunfei.init(activity);
        File cache = activity.getExternalCacheDir();
        assertTrue(new File(cache, "voicedata").isDirectory());
        File log = new File(cache, "logs/xunfeivoice.log");
        assertTrue(log.exists());

        // Every read gives half a buffer of level 45: the file must hold only what was read.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Returning fewer bytes than asked makes each read a short read, so the file
                // length shows whether the recorder writes only the returned count or the whole
                // buffer.
                int n = size / 2;
                java.util.Arrays.fill(data, offset, offset + n, (byte) 45);
                return n;
            }
        });
        assertEquals(0, xunfei.RecorderStart("v1", 10, true));
        assertTrue(xunfei.RecorderUpdate());
        assertTrue(xunfei.RecorderUpdate());
        assertEquals(2, xunfei.getRecordVolume());
        // Read before RecorderStop so the same object can be checked as released afterwards.
        AudioRecord record = ReflectionHelpers.getStaticField(Xunfei.class, "mRecord");
        xunfei.RecorderStop();
        assertEquals(AudioRecord.STATE_UNINITIALIZED, record.getState());
        File pcm = new File(cache, "voicedata/v1.pcm");
        // Each of the two RecorderUpdate calls read half of the minimum buffer. For example, a
        // minimum of 1280 bytes gives 640 per read and a 1280-byte file.
        int half = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT) / 2;
        assertTrue(half > 0);
        assertEquals(2 * half, pcm.length());

        // Playback hands the AudioTrack exactly the files' bytes (12,000 is no whole number of buffers).
        byte[] voice = new byte[12000];
        new java.util.Random(3).nextBytes(voice);
        Files.write(new File(cache, "voicedata/p1.pcm").toPath(), voice);
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        List<AudioTrack> tracks = new ArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            played.write(data, 0, data.length);
            tracks.add(track);
        });
        // A name with no .pcm file is refused with -1 before any playback starts.
        assertEquals(-1, xunfei.playPCM("missing"));
        assertEquals(0, xunfei.playPCM("v1"));
        assertEquals(0, xunfei.playPCM("p1"));
        // Waits on the player task, which is the most recent one started, so both queued files
        // have been written before the bytes are compared.
        SdkTestSupport.waitFor(() -> ((AsyncTask<?, ?, ?>) xunfei.player).getStatus() == AsyncTask.Status.FINISHED);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(Files.readAllBytes(pcm.toPath()));
        expected.write(voice);
        // v1's bytes come first and p1's follow, so the two plays ran in call order and neither
        // was cut short or padded.
        assertArrayEquals(expected.toByteArray(), played.toByteArray());
        for (AudioTrack track : tracks) assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
        // Conversion reports -10 when the source PCM is missing.
        assertEquals(-10, xunfei.pcm2AAC(activity, "missing", 32000));
        assertEquals(0, xunfei.pcm2AAC(activity, "v1", 32000));
        File aac = new File(cache, "voicedata/v1.aac");
        // Only the length is compared: the output is expected to be as long as the input PCM.
        assertEquals(pcm.length(), aac.length());

        // The double slash must match the path playAAC builds, because the shadow looks media up
        // by this exact data-source string.
        String aacPath = cache.getPath() + "/voicedata//v1.aac";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(aacPath), new ShadowMediaPlayer.MediaInfo(1000, 0));
        assertEquals(0, xunfei.playAAC("v1"));
        assertEquals(0, xunfei.stopPlayer());
        // Setting the data source for bad.aac throws, and playAAC turns that into -30.
        ShadowMediaPlayer.addException(DataSource.toDataSource(cache.getPath() + "/voicedata//bad.aac"), new java.io.IOException("bad"));
        assertEquals(-30, xunfei.playAAC("bad"));

        assertEquals(0, xunfei.RecorderStart("v2", 10, true));
        xunfei.RecorderCancel();
        // After a cancel, RecorderUpdate still reports true rather than failing.
        assertTrue(xunfei.RecorderUpdate());
        xunfei.ResetAudioDevice();
        // Runs anything ResetAudioDevice posted to the main looper before the log is read.
        shadowOf(Looper.getMainLooper()).idle();

        LogWriter.mLogWriter.writeLog(Xunfei.class, "stamped");
        String text = new String(Files.readAllBytes(log.toPath()));
        // Log lines carry a bracketed timestamp that begins with the current year, followed by the
        // class name and the message.
        assertTrue(text.contains("[" + Calendar.getInstance().get(Calendar.YEAR) + "-"));
        assertTrue(text.contains("Xunfei stamped"));
    }
}
