// Stand-in for ML Kit's segmenter (not served here): the stand-in has one mode.
package com.google.mlkit.vision.segmentation.selfie;

public final class SelfieSegmenterOptions {
    public static final int STREAM_MODE = 1;

    public static final class Builder {
        public Builder setDetectorMode(int mode) {
            return this;
        }

        public SelfieSegmenterOptions build() {
            return new SelfieSegmenterOptions();
        }
    }
}
