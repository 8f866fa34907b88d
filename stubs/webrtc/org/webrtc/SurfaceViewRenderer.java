// Stand-in for WebRTC on this machine (no native media engine).
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SurfaceViewRenderer extends View implements VideoSink {
    public SurfaceViewRenderer(Context context) { super(context); }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) { super(context, attrs); }

    /**
     * All rendering calls do nothing, and no frame ever reaches this view.
     */
    public void init(EglBase.Context context, Object rendererEvents) { }

    public void setMirror(boolean mirror) { }

    public void setEnableHardwareScaler(boolean enabled) { }

    public void release() { }
}
