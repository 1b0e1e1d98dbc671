// Stand-in for a video view's playback on the host, which plays nothing: it keeps the URI it was
// given and whether it plays. Robolectric's own video shadow cannot stand beside the surface
// stand-in, which every SurfaceView's shadow must extend.
package com.dradetia.hyperZoom.host;

import android.net.Uri;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VideoView.class)
public class ShadowWindowVideoView extends ShadowWindowSurfaceView {
    private Uri _uri;
    private boolean _playing;

    @Implementation
    protected void setVideoURI(Uri uri) {
        _uri = uri;
        _playing = false;
    }

    @Implementation
    protected void start() {
        _playing = _uri != null;
    }

    @Implementation
    protected void stopPlayback() {
        _playing = false;
    }

    @Implementation
    protected boolean isPlaying() {
        return _playing;
    }

    public Uri getVideoUri() {
        return _uri;
    }
}
