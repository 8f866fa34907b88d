// Stand-in for WebRTC on this machine (no native media engine).
package org.webrtc;

public class EglBase10Impl {
    public static class EglConnection {
        public static void a() { }
    }
}
