// Stand-in for Android's org.webrtc.DefaultVideoDecoderFactory over dev.onvoid.webrtc:webrtc-java,
// which picks its own codecs: a plain placeholder for PeerConnectionFactory.Builder.
package org.webrtc;

public class DefaultVideoDecoderFactory {
  public DefaultVideoDecoderFactory(EglBase.Context eglContext) {}
}
