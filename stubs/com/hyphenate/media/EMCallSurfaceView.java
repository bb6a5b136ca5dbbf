// Stand-in for the Hyphenate SDK's EMCallSurfaceView: the view a call or conference video is shown
// in, a plain SurfaceView (through VideoView). Its renderer would draw the frames; the stand-in has
// none, so disposing of it does nothing.
package com.hyphenate.media;

import android.content.Context;
import android.util.AttributeSet;

import com.superrtc.sdk.VideoView;

public class EMCallSurfaceView extends VideoView {
    private final Renderer renderer = new Renderer();

    public EMCallSurfaceView(Context context) {
        super(context);
    }

    public EMCallSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Renderer getRenderer() {
        return renderer;
    }

    public static class Renderer {
        public void dispose() {
        }
    }
}
