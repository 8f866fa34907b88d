// Stand-in for WebRTC on this machine (no native media engine).
package org.webrtc;

public class EglBase {
    public interface Context { }

    private final Context context = new Context() { };

    public static EglBase create() { return new EglBase(); }

    public Context getEglBaseContext() { return context; }

    public void release() { }
}
