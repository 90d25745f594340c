// Stand-in for Android's org.webrtc.EglBase over dev.onvoid.webrtc:webrtc-java, which has no EGL:
// a plain holder of a context token for the video factories.
package org.webrtc;

public class EglBase {
  public interface Context {}

  private final Context context = new Context() {};

  public static EglBase create() {
    return new EglBase();
  }

  public Context getEglBaseContext() {
    return context;
  }

  public void release() {}
}
