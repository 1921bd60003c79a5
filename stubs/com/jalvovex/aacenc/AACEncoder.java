package com.jalvovex.aacenc;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the native AAC codec that Xunfei.pcm2AAC calls: it does not encode, it writes the
 * samples it is given to the output file unchanged.
 */
public class AACEncoder {
    private FileOutputStream out;

    public void init(int bitrate, int channels, int sampleRate, int bitsPerSample, String path) {
        try {
            out = new FileOutputStream(path);
        } catch (IOException e) {
            out = null;
        }
    }

    public void encode(byte[] data) {
        try {
            if (out != null) out.write(data);
        } catch (IOException ignored) {
        }
    }

    public void uninit() {
        try {
            if (out != null) out.close();
        } catch (IOException ignored) {
        }
        out = null;
    }
}
