// Stand-in for WebRTC on this machine (no native media engine).
package org.webrtc;

public class EglBase14Impl {
    public static class EglConnection {
        public static void b() { }
    }
}
