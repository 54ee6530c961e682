/*
 * Computes the same letterbox or crop margins as the SurfaceView variant, but for a TextureView,
 * and applies them as view padding whenever they are recomputed. setVideoSize stores the target
 * area and reruns updateLayout with the last source size and mode. setScale only stores the factor
 * for the next recompute. The getters report the margins last applied.
 */
package com.telvanex.voplayer;

import android.content.Context;
import android.view.TextureView;

final class MediaCodecTextureView extends TextureView {
    private static String tag = "VOTextureViewMediaCodec";
    private int bottomOffset = 0;
    private int leftOffset = 0;
    private int rightOffset = 0;
    private int scaleMode = 0;
    private int sourceHeight = -1;
    private int sourceWidth = -1;
    private int topOffset = 0;
    private float scale = 1.0f;
    private int videoHeight = 0;
    private int videoWidth = 0;

    protected MediaCodecTextureView(Context context) {
        super(context);
        if (getSurfaceTexture() != null) {
            getSurfaceTexture().detachFromGLContext();
        }
    }

    protected final void setVideoSize(int width, int height) {
        this.videoWidth = width;
        this.videoHeight = height;
        updateLayout(this.scaleMode, this.sourceWidth, this.sourceHeight);
    }

    protected final void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * Non-positive sizes make the call a no-op, so no padding is set; this includes the initial -1
     * source size. A negative mode keeps the stored mode.
     */
    protected final void updateLayout(int mode, int width, int height) {
        if (width > 0 && height > 0) {
            if (mode >= 0) {
                this.scaleMode = mode;
            }
            this.sourceWidth = width;
            this.sourceHeight = height;
            int scaledWidth = (int) (((float) this.sourceWidth) * this.scale);
            // Each case ends with break rather than return, so the padding call after the switch
            // runs for every mode, including the default that clears it.
            switch (this.scaleMode) {
                case 0:
                    // Mode 0 example: area 1280x1024 and source 1920x1080 give 1382400 <= 1966080.
                    // Top and bottom become (1024 - 1382400/1920)/2 = 152, and the sides stay 0.
                    if ((this.videoWidth * height) <= (this.videoHeight * scaledWidth)) {
                        this.topOffset = (this.videoHeight - ((this.videoWidth * height) / scaledWidth)) / 2;
                        this.bottomOffset = this.topOffset;
                        this.leftOffset = 0;
                        this.rightOffset = 0;
                        break;
                    }
                    this.topOffset = 0;
                    this.bottomOffset = 0;
                    this.leftOffset = (this.videoWidth - ((this.videoHeight * scaledWidth) / height)) / 2;
                    this.rightOffset = this.leftOffset;
                    break;
                case 2:
                    // Mode 2 fills the area, so the margin along the overflowing axis comes out
                    // negative. For example, a 1920x1080 area with a 640x480 source gives top and
                    // bottom of -180.
                    if ((this.videoHeight * scaledWidth) > (this.videoWidth * height)) {
                        this.topOffset = 0;
                        this.bottomOffset = this.topOffset;
                        this.leftOffset = (int) ((double) this.videoWidth - (double) this.videoHeight * (double) scaledWidth / (double) height) / 2;
                        this.rightOffset = this.leftOffset;
                        break;
                    }
                    this.topOffset = (int) ((double) this.videoHeight - (double) this.videoWidth * (double) height / (double) scaledWidth) / 2;
                    this.bottomOffset = this.topOffset;
                    this.leftOffset = 0;
                    this.rightOffset = this.leftOffset;
                    break;
                default:
                    this.topOffset = 0;
                    this.bottomOffset = 0;
                    this.leftOffset = 0;
                    this.rightOffset = 0;
                    break;
            }
            // The offsets are applied as padding around the displayed video area
            setPadding(this.leftOffset, this.topOffset, this.rightOffset, this.bottomOffset);
        }
    }

    protected final int getLetterboxLeft() {
        return this.leftOffset;
    }

    protected final int getLetterboxRight() {
        return this.rightOffset;
    }

    protected final int getLetterboxTop() {
        return this.topOffset;
    }

    protected final int getLetterboxBottom() {
        return this.bottomOffset;
    }
}
