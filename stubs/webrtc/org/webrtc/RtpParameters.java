// Stand-in for Android's org.webrtc.RtpParameters over dev.onvoid.webrtc:webrtc-java: a view of its
// RTCRtpSendParameters; RtpSender.setParameters writes the encodings back.
package org.webrtc;

import dev.onvoid.webrtc.RTCRtpEncodingParameters;
import dev.onvoid.webrtc.RTCRtpSendParameters;
import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
  public static class Encoding {
    final RTCRtpEncodingParameters encoding;
    /**
     * Only the bitrate is exposed; Android's Encoding carries more fields, such as active.
     */
    public Integer maxBitrateBps;

    Encoding(RTCRtpEncodingParameters encoding) {
      this.encoding = encoding;
      this.maxBitrateBps = encoding.maxBitrate;
    }
  }

  final RTCRtpSendParameters parameters;
  public final List<Encoding> encodings = new ArrayList<>();

  RtpParameters(RTCRtpSendParameters parameters) {
    this.parameters = parameters;
    if (parameters.encodings != null) {
      for (RTCRtpEncodingParameters e : parameters.encodings) encodings.add(new Encoding(e));
    }
  }
}
