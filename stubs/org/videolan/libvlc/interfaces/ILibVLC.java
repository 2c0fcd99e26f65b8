// Stand-in for libVLC's org.videolan.libvlc.interfaces.ILibVLC (libvlc-all 3.6.0). The real
// libVLC ships its engine only as Android native libraries, which the JVM test host cannot load,
// so the build compiles against these stand-ins. Only the type is kept: VlcPlayer passes a LibVLC
// where the real API asks for an ILibVLC, and calls none of its members.
package org.videolan.libvlc.interfaces;

public interface ILibVLC {
}
