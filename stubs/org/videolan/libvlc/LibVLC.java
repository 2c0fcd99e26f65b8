// Stand-in for libVLC's org.videolan.libvlc.LibVLC (libvlc-all 3.6.0). The real class loads
// libVLC's native libraries, which ship only for Android and cannot load on the JVM test host, so
// the build compiles against this stand-in. It keeps the real signatures of the members VlcPlayer
// and its test call, and only remembers the HTTP user agent for MediaPlayer.
package org.videolan.libvlc;

import android.content.Context;

import org.videolan.libvlc.interfaces.ILibVLC;

public class LibVLC implements ILibVLC {

    volatile String agenteHttp;
    private volatile boolean liberado;

    public LibVLC(Context context) {
    }

    public void setUserAgent(String name, String http) {
        agenteHttp = http;
    }

    public void release() {
        liberado = true;
    }

    public boolean isReleased() {
        return liberado;
    }
}
