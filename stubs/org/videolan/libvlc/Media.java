// Stand-in for libVLC's org.videolan.libvlc.Media (libvlc-all 3.6.0). The real class wraps a
// native libVLC media, and libVLC's native libraries ship only for Android, so the build compiles
// against this stand-in. It keeps the real signatures of the members VlcPlayer calls and only
// holds the address that MediaPlayer opens.
package org.videolan.libvlc;

import android.net.Uri;

import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;

public class Media implements IMedia {

    final Uri uri;

    public Media(ILibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public void release() {
        // Nothing native to free. A MediaPlayer given this media keeps its own reference, as the
        // real one retains the media in setMedia.
    }
}
