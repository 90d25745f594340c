// Stand-in for Android's org.webrtc.AudioSource over dev.onvoid.webrtc:webrtc-java: wraps its
// AudioTrackSource, which webrtc-java frees with the tracks made from it.
package org.webrtc;

import dev.onvoid.webrtc.media.audio.AudioTrackSource;

public class AudioSource {
  final AudioTrackSource source;

  AudioSource(AudioTrackSource source) {
    this.source = source;
  }

  public void dispose() {}
}
