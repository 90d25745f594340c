// Stand-in for Android's org.webrtc.RtpSender over dev.onvoid.webrtc:webrtc-java: wraps its
// RTCRtpSender.
package org.webrtc;

import dev.onvoid.webrtc.RTCRtpSender;

public class RtpSender {
  private final RTCRtpSender sender;

  RtpSender(RTCRtpSender sender) {
    this.sender = sender;
  }

  public MediaStreamTrack track() {
    dev.onvoid.webrtc.media.MediaStreamTrack t = sender.getTrack();
    return t == null ? null : new MediaStreamTrack(t);
  }

  public RtpParameters getParameters() {
    return new RtpParameters(sender.getParameters());
  }

  // The encodings' bitrates are copied back into the parameters webrtc-java gave, so its
  // transaction id is kept. webrtc-java reports a refusal by throwing.
  public boolean setParameters(RtpParameters parameters) {
    for (RtpParameters.Encoding e : parameters.encodings) e.encoding.maxBitrate = e.maxBitrateBps;
    sender.setParameters(parameters.parameters);
    return true;
  }
}
