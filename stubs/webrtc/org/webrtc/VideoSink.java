// Stand-in for WebRTC on this machine (no native media engine).
package org.webrtc;

public interface VideoSink { }
