/*
 * Computes letterbox or crop margins for video shown on a SurfaceView and keeps them only for
 * callers to read through the four getters. setVideoSize stores the target area and reruns
 * updateLayout with the last source size and scale mode. updateLayout stores a new source size and
 * mode. setScale only stores the factor, which takes effect at the next of those two calls. The
 * lifecycle hooks do nothing.
 */
package com.telvanex.voplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

final class MediaCodecSurfaceView extends SurfaceView {
    private static String tag = "VOSurfaceViewMediaCodec";
    private int bottomOffset = 0;
    private int leftOffset = 0;
    private int rightOffset = 0;
    /**
     * Mode 0 fits the source inside the area, mode 2 fills the area with negative margins, and any
     * other mode sets all margins to zero.
     */
    private int scaleMode = 0;
    private int sourceHeight = -1;
    private int sourceWidth = -1;
    private int topOffset = 0;
    private float scale = 1.0f;
    private int videoHeight = 0;
    private int videoWidth = 0;

    public final void onCreate() {
    }

    public final void onResume() {
    }

    public final void onPause() {
    }

    public final void onDestroy() {
    }

    protected MediaCodecSurfaceView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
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
     * Non-positive sizes make the call a no-op, so setVideoSize before the first valid call leaves
     * the margins untouched. A negative mode keeps the stored mode. Only the source width is
     * multiplied by scale, so a factor other than 1 changes the compared aspect ratio.
     */
    protected final void updateLayout(int mode, int width, int height) {
        if (width > 0 && height > 0) {
            if (mode >= 0) {
                this.scaleMode = mode;
            }
            this.sourceWidth = width;
            this.sourceHeight = height;
            int scaledWidth = (int) (((float) this.sourceWidth) * this.scale);
            switch (this.scaleMode) {
                case 0:
                    // Mode 0 example: area 1920x1080, source 640x480 and scale 1 give 921600 >
                    // 691200. The else branch then sets left and right to (1920 - 1080*640/480)/2
                    // = 240.
                    if ((this.videoWidth * height) <= (this.videoHeight * scaledWidth)) {
                        this.topOffset = (this.videoHeight - ((this.videoWidth * height) / scaledWidth)) / 2;
                        this.bottomOffset = this.topOffset;
                        this.leftOffset = 0;
                        this.rightOffset = 0;
                        return;
                    }
                    this.topOffset = 0;
                    this.bottomOffset = 0;
                    this.leftOffset = (this.videoWidth - ((this.videoHeight * scaledWidth) / height)) / 2;
                    this.rightOffset = this.leftOffset;
                    return;
                case 2:
                    // Mode 2 uses the opposite test and double arithmetic. With the same 1920x1080
                    // area and 640x480 source the test fails, and top becomes (int)(1080 - 1440)/2
                    // = -180.
                    if ((this.videoHeight * scaledWidth) > (this.videoWidth * height)) {
                        this.topOffset = 0;
                        this.bottomOffset = this.topOffset;
                        this.leftOffset = (int) ((double) this.videoWidth - (double) this.videoHeight * (double) scaledWidth / (double) height) / 2;
                        this.rightOffset = this.leftOffset;
                        return;
                    }
                    this.topOffset = (int) ((double) this.videoHeight - (double) this.videoWidth * (double) height / (double) scaledWidth) / 2;
                    this.bottomOffset = this.topOffset;
                    this.leftOffset = 0;
                    this.rightOffset = this.leftOffset;
                    return;
                default:
                    this.topOffset = 0;
                    this.bottomOffset = 0;
                    this.leftOffset = 0;
                    this.rightOffset = 0;
                    return;
            }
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

    /**
     * Makes the surface buffer follow the view's laid-out size again.
     */
    protected final void refreshSurfaceSize() {
        if (getHolder() != null) {
            getHolder().setSizeFromLayout();
        }
    }
}
