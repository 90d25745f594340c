// Stand-in for Android's org.webrtc.PeerConnection over dev.onvoid.webrtc:webrtc-java: calls go to
// an RTCPeerConnection and its callbacks, on webrtc-java's threads, reach the Android-style
// Observer and SdpObserver. webrtc-java is always Unified Plan and has no continual gathering
// setting, so sdpSemantics and continualGatheringPolicy are only held.
package org.webrtc;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCAnswerOptions;
import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceConnectionState;
import dev.onvoid.webrtc.RTCIceGatheringState;
import dev.onvoid.webrtc.RTCOfferOptions;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCPeerConnectionState;
import dev.onvoid.webrtc.RTCRtpReceiver;
import dev.onvoid.webrtc.RTCRtpSender;
import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.RTCSignalingState;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;
import java.util.ArrayList;
import java.util.List;

public class PeerConnection {
  private final RTCPeerConnection pc;

  PeerConnection(RTCPeerConnection pc) {
    this.pc = pc;
  }

  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

  public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

  public enum SignalingState {
    STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
  }

  public enum IceGatheringState { NEW, GATHERING, COMPLETE }

  public enum SdpSemantics { UNIFIED_PLAN }

  public enum ContinualGatheringPolicy { GATHER_CONTINUALLY }

  public enum BundlePolicy { MAXBUNDLE }

  /**
   * Every callback here is abstract, so an implementer must supply all twelve; Android's Observer
   * gives some, such as onConnectionChange and onAddTrack, default bodies.
   */
  public interface Observer {
    void onSignalingChange(SignalingState state);
    void onIceConnectionChange(IceConnectionState state);
    void onIceConnectionReceivingChange(boolean receiving);
    void onIceGatheringChange(IceGatheringState state);
    void onIceCandidate(IceCandidate candidate);
    void onIceCandidatesRemoved(IceCandidate[] candidates);
    void onAddStream(MediaStream stream);
    void onRemoveStream(MediaStream stream);
    void onDataChannel(DataChannel dc);
    void onRenegotiationNeeded();
    void onAddTrack(RtpReceiver receiver, MediaStream[] streams);
    void onConnectionChange(PeerConnectionState state);
  }

  public static class IceServer {
    final List<String> urls;
    final String username;
    final String password;

    private IceServer(List<String> urls, String username, String password) {
      this.urls = urls;
      this.username = username;
      this.password = password;
    }

    public static Builder builder(List<String> urls) {
      return new Builder(urls);
    }

    public static class Builder {
      private final List<String> urls;
      private String username = "";
      private String password = "";

      private Builder(List<String> urls) {
        this.urls = new ArrayList<>(urls);
      }

      public Builder setUsername(String username) {
        this.username = username;
        return this;
      }

      public Builder setPassword(String password) {
        this.password = password;
        return this;
      }

      public IceServer createIceServer() {
        return new IceServer(urls, username, password);
      }
    }
  }

  public static class RTCConfiguration {
    public List<IceServer> iceServers;
    public SdpSemantics sdpSemantics;
    public ContinualGatheringPolicy continualGatheringPolicy;
    public BundlePolicy bundlePolicy;

    public RTCConfiguration(List<IceServer> iceServers) {
      this.iceServers = iceServers;
    }
  }

  public SessionDescription getLocalDescription() {
    return toAndroid(pc.getLocalDescription());
  }

  public SessionDescription getRemoteDescription() {
    return toAndroid(pc.getRemoteDescription());
  }

  public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
    return new RtpSender(pc.addTrack(track.track, streamIds));
  }

  public List<RtpSender> getSenders() {
    List<RtpSender> out = new ArrayList<>();
    for (RTCRtpSender s : pc.getSenders()) out.add(new RtpSender(s));
    return out;
  }

  /**
   * The constraints are ignored and webrtc-java's default offer options are used, whereas Android
   * turns constraints such as OfferToReceiveAudio into the offer's options.
   */
  public void createOffer(SdpObserver observer, MediaConstraints constraints) {
    pc.createOffer(new RTCOfferOptions(), created(observer));
  }

  /**
   * Likewise the answer is made with default options, whatever the constraints say.
   */
  public void createAnswer(SdpObserver observer, MediaConstraints constraints) {
    pc.createAnswer(new RTCAnswerOptions(), created(observer));
  }

  public void setLocalDescription(SdpObserver observer, SessionDescription sdp) {
    pc.setLocalDescription(toRtc(sdp), set(observer));
  }

  public void setRemoteDescription(SdpObserver observer, SessionDescription sdp) {
    pc.setRemoteDescription(toRtc(sdp), set(observer));
  }

  /**
   * Returns nothing, unlike Android's, which returns whether the candidate was accepted.
   */
  public void addIceCandidate(IceCandidate c) {
    pc.addIceCandidate(new RTCIceCandidate(c.sdpMid, c.sdpMLineIndex, c.sdp));
  }

  // Android's dispose closes the connection and frees it; webrtc-java's close does both.
  public void dispose() {
    pc.close();
  }

  private static CreateSessionDescriptionObserver created(SdpObserver o) {
    return new CreateSessionDescriptionObserver() {
      @Override public void onSuccess(RTCSessionDescription d) { o.onCreateSuccess(toAndroid(d)); }
      @Override public void onFailure(String error) { o.onCreateFailure(error); }
    };
  }

  private static SetSessionDescriptionObserver set(SdpObserver o) {
    return new SetSessionDescriptionObserver() {
      @Override public void onSuccess() { o.onSetSuccess(); }
      @Override public void onFailure(String error) { o.onSetFailure(error); }
    };
  }

  private static RTCSessionDescription toRtc(SessionDescription d) {
    return new RTCSessionDescription(RTCSdpType.valueOf(d.type.name()), d.description);
  }

  private static SessionDescription toAndroid(RTCSessionDescription d) {
    if (d == null) return null;
    return new SessionDescription(SessionDescription.Type.valueOf(d.sdpType.name()), d.sdp);
  }

  private static IceCandidate toAndroid(RTCIceCandidate c) {
    return new IceCandidate(c.sdpMid, c.sdpMLineIndex, c.sdp);
  }

  // The state enums share webrtc-java's value names, except its PR_ANSWER for Android's PRANSWER.
  private static <E extends Enum<E>> E map(Class<E> type, Enum<?> v) {
    return v == null ? null : Enum.valueOf(type, v.name().replace("PR_ANSWER", "PRANSWER"));
  }

  private static MediaStream[] streams(dev.onvoid.webrtc.media.MediaStream[] in) {
    MediaStream[] out = new MediaStream[in == null ? 0 : in.length];
    for (int i = 0; i < out.length; i++) out[i] = new MediaStream(in[i]);
    return out;
  }

  static PeerConnectionObserver adapt(Observer o) {
    return new PeerConnectionObserver() {
      @Override public void onSignalingChange(RTCSignalingState s) {
        o.onSignalingChange(map(SignalingState.class, s));
      }
      @Override public void onConnectionChange(RTCPeerConnectionState s) {
        o.onConnectionChange(map(PeerConnectionState.class, s));
      }
      @Override public void onIceConnectionChange(RTCIceConnectionState s) {
        o.onIceConnectionChange(map(IceConnectionState.class, s));
      }
      @Override public void onIceConnectionReceivingChange(boolean receiving) {
        o.onIceConnectionReceivingChange(receiving);
      }
      @Override public void onIceGatheringChange(RTCIceGatheringState s) {
        o.onIceGatheringChange(map(IceGatheringState.class, s));
      }
      @Override public void onIceCandidate(RTCIceCandidate c) {
        o.onIceCandidate(toAndroid(c));
      }
      @Override public void onIceCandidatesRemoved(RTCIceCandidate[] cs) {
        IceCandidate[] out = new IceCandidate[cs.length];
        for (int i = 0; i < cs.length; i++) out[i] = toAndroid(cs[i]);
        o.onIceCandidatesRemoved(out);
      }
      @Override public void onAddStream(dev.onvoid.webrtc.media.MediaStream s) {
        o.onAddStream(new MediaStream(s));
      }
      @Override public void onRemoveStream(dev.onvoid.webrtc.media.MediaStream s) {
        o.onRemoveStream(new MediaStream(s));
      }
      @Override public void onDataChannel(RTCDataChannel dc) {
        o.onDataChannel(new DataChannel(dc));
      }
      @Override public void onRenegotiationNeeded() {
        o.onRenegotiationNeeded();
      }
      @Override public void onAddTrack(RTCRtpReceiver r, dev.onvoid.webrtc.media.MediaStream[] s) {
        o.onAddTrack(new RtpReceiver(r), streams(s));
      }
    };
  }
}
