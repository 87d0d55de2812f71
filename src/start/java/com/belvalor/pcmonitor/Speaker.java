/*
 * The phone's speaker, a device this machine lacks. Robolectric's MediaPlayer plays only sources it
 * has been told about; this shadow (the start's) tells it how long a WAV file (Microphone's
 * recordings) lasts, from its header, so the file plays for its length on Robolectric's clock.
 */
package com.belvalor.pcmonitor;

import android.media.MediaPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaPlayer.class)
public class Speaker extends ShadowMediaPlayer {
    @Implementation
    @Override
    protected void setDataSource(String path) throws IOException {
        byte[] header = new byte[44];
        try (InputStream in = Files.newInputStream(Paths.get(path))) {
            if (in.readNBytes(header, 0, 44) == 44 && new String(header, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")) {
                ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                int length = (int) (fields.getInt(40) * 1000L / fields.getInt(28)); // data bytes / bytes per second
                addMediaInfo(DataSource.toDataSource(path), new MediaInfo(length, 0));
            }
        }
        super.setDataSource(path);
    }
}
