// Stand-in for the media engine's video view (com.superrtc.sdk.VideoView): a plain SurfaceView that
// keeps how video would be scaled into it. The stand-in has no video frames to draw.
package com.superrtc.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class VideoView extends SurfaceView {
    public enum EMCallViewScaleMode {
        EMCallViewScaleModeAspectFill
    }

    private EMCallViewScaleMode scaleMode;

    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScaleMode(EMCallViewScaleMode mode) {
        scaleMode = mode;
    }
}
