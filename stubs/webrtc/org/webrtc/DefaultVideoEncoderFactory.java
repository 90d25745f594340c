// Stand-in for Android's org.webrtc.DefaultVideoEncoderFactory over dev.onvoid.webrtc:webrtc-java,
// which picks its own codecs: a plain placeholder for PeerConnectionFactory.Builder.
package org.webrtc;

public class DefaultVideoEncoderFactory {
  public DefaultVideoEncoderFactory(
      EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {}
}
