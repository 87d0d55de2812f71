/*
 * The phone's microphone, a device this machine lacks. Robolectric's MediaRecorder writes no file;
 * this shadow (the start's) writes the output file when the recording stops: a recording of silence
 * as long as the recording ran, as a WAV file (8 kHz, 16-bit mono), which Speaker plays for that long.
 */
package com.belvalor.pcmonitor;

import android.media.MediaRecorder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class Microphone extends ShadowMediaRecorder {
    private static final int RATE = 8000;
    private long startedAt;

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = System.currentTimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        int bytes = (int) ((System.currentTimeMillis() - startedAt) * RATE / 1000) * 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + bytes).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
            .putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16)
            .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(bytes);
        try {
            Files.write(Paths.get(getOutputPath()), wav.array());
        } catch (IOException failed) {
            throw new UncheckedIOException(failed);
        }
    }
}
