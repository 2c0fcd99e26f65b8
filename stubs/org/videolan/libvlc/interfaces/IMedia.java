// Stand-in for libVLC's org.videolan.libvlc.interfaces.IMedia (libvlc-all 3.6.0). The real
// libVLC ships its engine only as Android native libraries, which the JVM test host cannot load,
// so the build compiles against these stand-ins. Only the type is kept: MediaPlayer.setMedia takes
// it, and VlcPlayer calls none of its members.
package org.videolan.libvlc.interfaces;

public interface IMedia {
}
