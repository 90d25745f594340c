// Stand-in for Android's org.webrtc.PeerConnectionFactory over dev.onvoid.webrtc:webrtc-java: the
// factory and its builders as NativeCallEngine calls them; connections, sources and tracks are
// made by webrtc-java, with the audio module held by JavaAudioDeviceModule.
package org.webrtc;

import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCIceServer;
import dev.onvoid.webrtc.media.audio.AudioOptions;
import java.util.List;
import org.webrtc.audio.JavaAudioDeviceModule;

public class PeerConnectionFactory {
  private final dev.onvoid.webrtc.PeerConnectionFactory factory;

  private PeerConnectionFactory(dev.onvoid.webrtc.PeerConnectionFactory factory) {
    this.factory = factory;
  }

  // webrtc-java loads its native library itself; there is nothing to set up beforehand.
  public static void initialize(InitializationOptions options) {}

  public static Builder builder() {
    return new Builder();
  }

  public PeerConnection createPeerConnection(
      PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
    RTCConfiguration c = new RTCConfiguration();
    for (PeerConnection.IceServer s : config.iceServers) {
      RTCIceServer r = new RTCIceServer();
      r.urls.addAll(s.urls);
      r.username = s.username;
      r.password = s.password;
      c.iceServers.add(r);
    }
    if (config.bundlePolicy == PeerConnection.BundlePolicy.MAXBUNDLE) {
      c.bundlePolicy = dev.onvoid.webrtc.RTCBundlePolicy.MAX_BUNDLE;
    }
    return new PeerConnection(factory.createPeerConnection(c, PeerConnection.adapt(observer)));
  }

  // Each processing constraint is on unless a mandatory pair sets it to "false".
  public AudioSource createAudioSource(MediaConstraints constraints) {
    AudioOptions o = new AudioOptions();
    o.echoCancellation = on(constraints, "googEchoCancellation");
    o.autoGainControl = on(constraints, "googAutoGainControl");
    o.noiseSuppression = on(constraints, "googNoiseSuppression");
    o.highpassFilter = on(constraints, "googHighpassFilter");
    return new AudioSource(factory.createAudioSource(o));
  }

  /**
   * Only the mandatory list is searched, so optional pairs have no effect here, while Android's
   * constraints apply optional pairs too.
   */
  private static boolean on(MediaConstraints constraints, String key) {
    for (MediaConstraints.KeyValuePair p : constraints.mandatory) {
      if (p.getKey().equals(key)) return !"false".equals(p.getValue());
    }
    return true;
  }

  public AudioTrack createAudioTrack(String id, AudioSource source) {
    return new AudioTrack(factory.createAudioTrack(id, source.source));
  }

  public void dispose() {
    factory.dispose();
  }

  public static class Options {}

  public static class InitializationOptions {
    public static Builder builder(android.content.Context context) {
      return new Builder();
    }

    public static class Builder {
      public Builder setEnableInternalTracer(boolean enable) {
        return this;
      }

      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions();
      }
    }
  }

  public static class Builder {
    private JavaAudioDeviceModule adm;

    public Builder setOptions(Options options) {
      return this;
    }

    public Builder setAudioDeviceModule(JavaAudioDeviceModule adm) {
      this.adm = adm;
      return this;
    }

    public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory factory) {
      return this;
    }

    public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory factory) {
      return this;
    }

    /**
     * setAudioDeviceModule has to be called before this, since adm is used as is; Android's
     * builder makes a default module when none is set.
     */
    public PeerConnectionFactory createPeerConnectionFactory() {
      return new PeerConnectionFactory(
          new dev.onvoid.webrtc.PeerConnectionFactory(adm.getNativeAudioDeviceModule()));
    }
  }
}
