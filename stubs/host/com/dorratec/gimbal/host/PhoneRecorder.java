/*
 * Stands in for the phone's media recorder behind android.media.MediaRecorder: Robolectric's
 * ShadowMediaRecorder (listed in robolectric.properties), except that stop() writes a real MP4 at the
 * output path, as a phone's recorder does: one AAC sound track (blank 1024-sample ADTS frames at
 * 44.1 kHz) as long as the device clock (SystemClock) ran between start() and stop(). As a phone's,
 * stop() throws when no data came in yet (less than 300 ms of wall-clock time since start()), and
 * start() throws while another app holds the microphone (micInUse).
 */
package com.dorratec.gimbal.host;

import android.media.MediaRecorder;
import android.os.SystemClock;

import com.googlecode.mp4parser.MemoryDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class PhoneRecorder extends ShadowMediaRecorder {
    private static final int FRAME_LENGTH = 16; // 7-byte ADTS header + 9 payload bytes
    public static boolean micInUse;
    private long startMillis;
    private long startWallMillis;

    @Implementation
    @Override
    protected void start() {
        if (micInUse) {
            throw new IllegalStateException("start failed: the microphone is in use");
        }
        super.start();
        startMillis = SystemClock.uptimeMillis();
        startWallMillis = System.currentTimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        if (System.currentTimeMillis() - startWallMillis < 300) {
            throw new RuntimeException("stop failed: no data");
        }
        int frames = (int) Math.max(1, (SystemClock.uptimeMillis() - startMillis) * 44100 / 1024 / 1000);
        byte[] adts = new byte[frames * FRAME_LENGTH];
        for (int i = 0; i < frames; i++) {
            int at = i * FRAME_LENGTH;
            adts[at] = (byte) 0xFF;
            adts[at + 1] = (byte) 0xF1; // MPEG-4, no CRC
            adts[at + 2] = (byte) 0x50; // AAC LC, 44.1 kHz
            adts[at + 3] = (byte) 0x40; // one channel
            adts[at + 4] = (byte) (FRAME_LENGTH >> 3);
            adts[at + 5] = (byte) ((FRAME_LENGTH & 7) << 5 | 0x1F);
            adts[at + 6] = (byte) 0xFC;
        }
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            Movie movie = new Movie();
            movie.addTrack(new AACTrackImpl(new MemoryDataSourceImpl(adts)));
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
