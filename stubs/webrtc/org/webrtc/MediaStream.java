// Stand-in for Android's org.webrtc.MediaStream over dev.onvoid.webrtc:webrtc-java: wraps its
// MediaStream for the PeerConnection.Observer callbacks.
package org.webrtc;

public class MediaStream {
  final dev.onvoid.webrtc.media.MediaStream stream;

  MediaStream(dev.onvoid.webrtc.media.MediaStream stream) {
    this.stream = stream;
  }
}
