// Stand-in for libVLC's org.videolan.libvlc.interfaces.IVLCVout (libvlc-all 3.6.0). The real
// libVLC ships its engine only as Android native libraries, which the JVM test host cannot load,
// so the build compiles against these stand-ins. Only the members VlcPlayer calls are declared,
// with the real signatures. The stand-in decodes no video, so its vout never asks for a layout.
package org.videolan.libvlc.interfaces;

import android.view.SurfaceView;

public interface IVLCVout {

    interface OnNewVideoLayoutListener {
        void onNewVideoLayout(IVLCVout vlcVout, int width, int height,
                int visibleWidth, int visibleHeight, int sarNum, int sarDen);
    }

    void setVideoView(SurfaceView videoSurfaceView);

    void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener);

    void detachViews();

    void setWindowSize(int width, int height);
}
