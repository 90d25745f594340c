// Stand-in for Android's org.webrtc.AudioTrack over dev.onvoid.webrtc:webrtc-java: wraps its
// AudioTrack.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
  AudioTrack(dev.onvoid.webrtc.media.audio.AudioTrack track) {
    super(track);
  }
}
