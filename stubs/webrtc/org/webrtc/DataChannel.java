// Stand-in for Android's org.webrtc.DataChannel over dev.onvoid.webrtc:webrtc-java: wraps its
// RTCDataChannel for PeerConnection.Observer.onDataChannel.
package org.webrtc;

import dev.onvoid.webrtc.RTCDataChannel;

public class DataChannel {
  final RTCDataChannel channel;

  DataChannel(RTCDataChannel channel) {
    this.channel = channel;
  }
}
