/*
 * Runs on-device selfie segmentation for frames that page script passes through the JavaScript
 * bridge, and hands back an alpha mask as Base64. Each frame() call starts one asynchronous
 * segmentation and at once returns the mask left by the previous completed run, so masks trail
 * frames by one call. The busy flag allows one run in flight, and generation lets close()
 * invalidate callbacks still pending. The engine is created lazily on the first valid frame and
 * released by close().
 */
package com.calvobex.chatpilot;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.segmentation.Segmentation;
import com.google.mlkit.vision.segmentation.Segmenter;
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions;

import java.nio.ByteBuffer;

public final class PortraitMask implements AutoCloseable {

    /**
     * Frames must be exactly SIZE by SIZE pixels; the mask holds one byte per pixel.
     */
    private static final int SIZE = 160;
    // Longest accepted Base64 frame.
    private static final int MAX_BASE64 = 85000;

    private Segmenter engine;
    private boolean busy;
    private int generation;
    private String result = "";

    @JavascriptInterface
    public synchronized String frame(String encoded) {
        if (encoded == null || encoded.length() > MAX_BASE64) return "";
        // Captured before any work, so every path except rejected input returns the mask available
        // at call time.
        final String previous = result;
        if (busy) return previous;
        try {
            final byte[] raw = Base64.decode(encoded, Base64.NO_WRAP);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Reads only the header, so an image of the wrong size is refused before a full bitmap
            // is allocated.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(raw, 0, raw.length, options);
            if (options.outWidth != SIZE || options.outHeight != SIZE) return "";
            final Bitmap frame = BitmapFactory.decodeByteArray(raw, 0, raw.length);
            if (engine == null) {
                engine = Segmentation.getClient(new SelfieSegmenterOptions.Builder()
                        .setDetectorMode(SelfieSegmenterOptions.STREAM_MODE).build());
            }
            // A close() during processing bumps generation, so the callback sees a mismatch and
            // leaves state alone.
            final int token = generation;
            busy = true;
            engine.process(InputImage.fromBitmap(frame, 0)).addOnCompleteListener(task -> {
                synchronized (PortraitMask.this) {
                    // Results from before a close() are discarded.
                    if (token != generation) return;
                    busy = false;
                    result = "";
                    if (!task.isSuccessful()) return;
                    final ByteBuffer confidence = task.getResult().getBuffer();
                    confidence.rewind();
                    final byte[] output = new byte[SIZE * SIZE];
                    // The output must hold exactly 160×160 floats (102400 bytes); any other size
                    // leaves the mask empty.
                    if (confidence.remaining() != output.length * Float.BYTES) return;
                    // Stretch confidence around 0.35 into a 0..255 alpha mask.
                    for (int i = 0; i < output.length; i++) {
                        // For example, a confidence of 0.55 gives 0.5 and alpha 128, 0.75 gives
                        // 1.0 and 255, and anything at or below 0.35 gives 0.
                        final float value = (confidence.getFloat() - 0.35f) * 2.5f;
                        output[i] =
                                (byte) Math.round(
                                        255 * Math.min(1f, Math.max(0f, value)));
                    }
                    result = Base64.encodeToString(output, Base64.NO_WRAP);
                }
            });
        } catch (RuntimeException | LinkageError error) {
            // A failure before process() was queued would otherwise leave busy set and stall every
            // later frame.
            busy = false;
            result = "";
        }
        return previous;
    }

    @Override
    @JavascriptInterface
    public synchronized void close() {
        generation++;
        result = "";
        busy = false;
        if (engine != null) {
            engine.close();
            engine = null;
        }
    }
}
