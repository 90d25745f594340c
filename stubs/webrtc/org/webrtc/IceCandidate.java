// Stand-in for Android's org.webrtc.IceCandidate over dev.onvoid.webrtc:webrtc-java (whose
// RTCIceCandidate it is turned into by PeerConnection).
package org.webrtc;

public class IceCandidate {
  public final String sdpMid;
  public final int sdpMLineIndex;
  public final String sdp;

  public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
    this.sdpMid = sdpMid;
    this.sdpMLineIndex = sdpMLineIndex;
    this.sdp = sdp;
  }
}
