// Stand-in for Android's org.webrtc.RtpReceiver over dev.onvoid.webrtc:webrtc-java: wraps its
// RTCRtpReceiver for PeerConnection.Observer.onAddTrack.
package org.webrtc;

import dev.onvoid.webrtc.RTCRtpReceiver;

public class RtpReceiver {
  final RTCRtpReceiver receiver;

  RtpReceiver(RTCRtpReceiver receiver) {
    this.receiver = receiver;
  }
}
