// Stand-in for Android's org.webrtc.SdpObserver over dev.onvoid.webrtc:webrtc-java; PeerConnection
// calls it from webrtc-java's create/set description callbacks.
package org.webrtc;

public interface SdpObserver {
  void onCreateSuccess(SessionDescription sdp);
  void onSetSuccess();
  void onCreateFailure(String error);
  void onSetFailure(String error);
}
