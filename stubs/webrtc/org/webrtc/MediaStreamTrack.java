// Stand-in for Android's org.webrtc.MediaStreamTrack over dev.onvoid.webrtc:webrtc-java: wraps its
// MediaStreamTrack.
package org.webrtc;

public class MediaStreamTrack {
  final dev.onvoid.webrtc.media.MediaStreamTrack track;

  MediaStreamTrack(dev.onvoid.webrtc.media.MediaStreamTrack track) {
    this.track = track;
  }

  public String kind() {
    return track.getKind();
  }

  public boolean setEnabled(boolean enabled) {
    track.setEnabled(enabled);
    return true;
  }

  // webrtc-java drops its reference and then throws an Error when a sender still holds the track;
  // the reference is gone either way, which is all Android's dispose means.
  public void dispose() {
    try {
      track.dispose();
    } catch (Error e) {
      if (!String.valueOf(e.getMessage()).startsWith("Native object was not deleted")) throw e;
    }
  }
}
