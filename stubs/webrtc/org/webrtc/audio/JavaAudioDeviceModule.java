// Stand-in for Android's org.webrtc.audio.JavaAudioDeviceModule over dev.onvoid.webrtc:webrtc-java:
// the module is webrtc-java's HeadlessAudioDeviceModule (no sound card needed); the Android audio
// settings and error callbacks are taken and held only.
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioAttributes;
import dev.onvoid.webrtc.media.audio.AudioDeviceModuleBase;
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;

public class JavaAudioDeviceModule {
  private final HeadlessAudioDeviceModule module = new HeadlessAudioDeviceModule();

  private JavaAudioDeviceModule() {}

  public static Builder builder(Context context) {
    return new Builder();
  }

  public AudioDeviceModuleBase getNativeAudioDeviceModule() {
    return module;
  }

  // The headless module has no noise suppressor to switch.
  public boolean setNoiseSuppressorEnabled(boolean enabled) {
    return false;
  }

  public void release() {
    module.dispose();
  }

  public enum AudioRecordStartErrorCode {}

  public enum AudioTrackStartErrorCode {}

  public interface AudioRecordErrorCallback {
    void onWebRtcAudioRecordInitError(String message);
    void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode code, String message);
    void onWebRtcAudioRecordError(String message);
  }

  public interface AudioTrackErrorCallback {
    void onWebRtcAudioTrackInitError(String message);
    void onWebRtcAudioTrackStartError(AudioTrackStartErrorCode code, String message);
    void onWebRtcAudioTrackError(String message);
  }

  public static class Builder {
    /**
     * Each setter drops its argument, so the error callbacks are never called, unlike Android's
     * builder, which uses these values to set up its AudioRecord and AudioTrack.
     */
    public Builder setSampleRate(int sampleRate) { return this; }
    public Builder setAudioSource(int audioSource) { return this; }
    public Builder setAudioFormat(int audioFormat) { return this; }
    public Builder setAudioAttributes(AudioAttributes attributes) { return this; }
    public Builder setUseHardwareAcousticEchoCanceler(boolean use) { return this; }
    public Builder setUseHardwareNoiseSuppressor(boolean use) { return this; }
    public Builder setUseLowLatency(boolean use) { return this; }
    public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback callback) { return this; }
    public Builder setAudioTrackErrorCallback(AudioTrackErrorCallback callback) { return this; }

    public JavaAudioDeviceModule createAudioDeviceModule() {
      return new JavaAudioDeviceModule();
    }
  }
}
