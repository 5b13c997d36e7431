// Stand-in for ML Kit's segmenter (not served here): a pixel's confidence is its brightness.
package com.google.mlkit.vision.segmentation;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.nio.ByteBuffer;

public final class Segmenter implements AutoCloseable {

    public Task<SegmentationMask> process(InputImage image) {
        // Runnable::run computes the mask inline on the calling thread, whereas ML Kit finishes
        // process() asynchronously.
        return Tasks.call(Runnable::run, () -> {
            final Bitmap bitmap = image.getBitmapInternal();
            final int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(),
                    bitmap.getHeight());
            final ByteBuffer buffer = ByteBuffer.allocate(pixels.length * Float.BYTES);
            for (int pixel : pixels) {
                buffer.putFloat((Color.red(pixel) + Color.green(pixel) + Color.blue(pixel))
                        / (3 * 255f));
            }
            return new SegmentationMask(buffer);
        });
    }

    @Override
    public void close() {}
}
