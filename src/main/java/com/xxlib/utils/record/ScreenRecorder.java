/*
 * Records the screen into an MP4 in three phases. prepare builds the encoder, its input surface,
 * the muxer and a virtual display that draws into that surface. start runs a drain loop on its own
 * thread that moves encoded frames into the muxer, and stopRecord asks that loop to end the
 * stream. The recording thread and callers share started, finished and callback under the object's
 * lock, and share stopping without the lock. However the recording ends, release frees every
 * resource and stops the projection, so a new recording needs a new projection.
 */
package com.xxlib.utils.record;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.view.Surface;

import com.xxlib.utils.log.Logger;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Records the screen from a MediaProjection into an MP4 file: the projection's virtual display
 * draws into the input surface of an H.264 encoder, whose output a muxer writes. No sound.
 */
@TargetApi(21)
public class ScreenRecorder {
    private static final String TAG = "ScreenRecorder";
    private static final String MIME = "video/avc";
    /** How long the encoder may stay silent after the end of input before the file is closed anyway. */
    private static final long DRAIN_TIMEOUT_MS = 2000;

    private final String path;
    private final int width;
    private final int height;
    private final int bitrate;
    private final int dpi;
    private final MediaProjection projection;

    private MediaCodec encoder;
    private Surface surface;
    private MediaMuxer muxer;
    private VirtualDisplay display;
    /**
     * Muxer track index, set when the encoder reports its output format; it is -1 before that.
     */
    private int track = -1;
    /**
     * True only between muxer.start and release. While it is false, no sample is written and the
     * muxer is not stopped.
     */
    private boolean muxerStarted;
    /**
     * Volatile because stopRecord sets it on the caller's thread while record polls it on the
     * recording thread without the lock.
     */
    private volatile boolean stopping;
    private boolean started;
    private boolean finished;
    private RecordCallback callback;

    public ScreenRecorder(String path, int width, int height, int bitrate, int dpi, MediaProjection projection, Context context) {
        this.path = path;
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.dpi = dpi;
        this.projection = projection;
    }

    public String getPath() {
        return path;
    }

    /** Sets up the encoder, the file and the virtual display; false (all released) when one fails. */
    public boolean prepare() {
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            encoder = MediaCodec.createEncoderByType(MIME);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The input surface must be created after configure and before start, as MediaCodec
            // requires.
            surface = encoder.createInputSurface();
            if (surface == null) {
                throw new IllegalStateException("the encoder gave no input surface");
            }
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            encoder.start();
            display = projection.createVirtualDisplay(TAG, width, height, dpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, surface, null, null);
            if (display == null) {
                throw new IllegalStateException("no virtual display");
            }
            return true;
        } catch (Throwable e) {
            Logger.error(TAG, "prepare failed: " + e);
            // Releasing here also stops the projection. The file that the muxer may already have
            // created at path is then deleted.
            release();
            new File(path).delete();
            return false;
        }
    }

    /** Encodes on its own thread until stopRecord. */
    public void start() {
        synchronized (this) {
            // Set under the lock before the thread starts, so a stopRecord that follows start at
            // once hands its callback to the thread instead of calling it itself.
            started = true;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        }, TAG).start();
    }

    /** Ends the stream, closes the file, releases everything and then calls back (on any thread). */
    public void stopRecord(RecordCallback callback) {
        synchronized (this) {
            // While recording runs, the callback is left for the recording thread, which fires it
            // after release. Both this check and record's final step hold the lock, so the
            // callback runs exactly once.
            if (started && !finished) {
                this.callback = callback;
                stopping = true;
                return;
            }
        }
        // If the recorder never started, prepare's resources are freed here. If it started and has
        // already finished, the thread has released everything, so only the callback remains.
        if (!started) {
            release();
        }
        callback.onRecordFinished();
    }

    private void record() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean endSent = false;
        long lastOutput = 0;
        try {
            while (true) {
                if (stopping && !endSent) {
                    // Sent only once; after it the encoder flushes its pending frames and marks
                    // the last buffer END_OF_STREAM.
                    encoder.signalEndOfInputStream();
                    endSent = true;
                    lastOutput = System.currentTimeMillis();
                }
                // Waits up to 10000 microseconds (10 ms), so while the encoder is idle a stop
                // request is noticed within about that time.
                int index = encoder.dequeueOutputBuffer(info, 10000);
                // The format arrives once, before the first frame, and carries the codec config.
                // The muxer can only start after its track is added.
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = muxer.addTrack(encoder.getOutputFormat());
                    muxer.start();
                    muxerStarted = true;
                } else if (index >= 0) {
                    lastOutput = System.currentTimeMillis();
                    ByteBuffer data = encoder.getOutputBuffer(index);
                    // Codec config buffers are skipped because the track format already holds
                    // them. Empty buffers, and anything that comes before the muxer starts, are
                    // dropped too.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && muxerStarted) {
                        data.position(info.offset);
                        data.limit(info.offset + info.size);
                        muxer.writeSampleData(track, data, info);
                    }
                    encoder.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                } else if (endSent && System.currentTimeMillis() - lastOutput > DRAIN_TIMEOUT_MS) {
                    Logger.warn(TAG, "the encoder did not end its stream");
                    break;
                }
            }
        } catch (Throwable e) {
            // An error ends the recording the same way a stop does: everything is released and the
            // callback still fires.
            Logger.error(TAG, "recording failed: " + e);
        }
        release();
        RecordCallback done;
        synchronized (this) {
            finished = true;
            done = callback;
        }
        if (done != null) {
            done.onRecordFinished();
        }
    }

    private void release() {
        try {
            // Each step has its own try, so one failure does not keep the rest from being freed.
            // The display goes first, so nothing draws into the surface while it is torn down.
            if (display != null) {
                display.release();
            }
        } catch (Throwable e) {
            Logger.warn(TAG, "display: " + e);
        }
        try {
            if (encoder != null) {
                encoder.stop();
            }
        } catch (Throwable e) {
            Logger.warn(TAG, "encoder: " + e);
        }
        try {
            if (encoder != null) {
                encoder.release();
            }
        } catch (Throwable e) {
            Logger.warn(TAG, "encoder: " + e);
        }
        try {
            if (muxer != null) {
                // stop is only valid on a started muxer, and it is the call that completes the MP4
                // file.
                if (muxerStarted) {
                    muxer.stop();
                }
                muxer.release();
            }
        } catch (Throwable e) {
            Logger.warn(TAG, "muxer: " + e);
        }
        if (surface != null) {
            surface.release();
        }
        try {
            projection.stop();
        } catch (Throwable e) {
            Logger.warn(TAG, "projection: " + e);
        }
        // The fields are cleared so that a second call skips the objects already freed.
        display = null;
        encoder = null;
        muxer = null;
        surface = null;
        muxerStarted = false;
    }
}
