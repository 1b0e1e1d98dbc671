/*
 * Draws a frame over the camera preview showing a rectangle fitted from the chosen resolution,
 * plus a viewfinder marker at a relative point inside that frame. The owning screen supplies the
 * preview size, the resolution and the stabilization point, and each setter can force a redraw.
 * Global layout passes also trigger a redraw. refresh computes the frame's geometry and lays out
 * four edge views and the marker through their margins, but only when the geometry differs from
 * the last drawn one.
 */
package com.dradetia.hyperZoom.app.activities.recording;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.dradetia.hyperZoom.R;
import com.dradetia.hyperZoom.app.model.Resolution;
import com.dradetia.hyperZoom.app.model.StabilizationPoint;

public class PreviewHudFragment extends Fragment implements ViewTreeObserver.OnGlobalLayoutListener
{
    private static final String TAG = PreviewHudFragment.class.getName();

    /**
     * Fraction of the fitted resolution rectangle that the frame covers: 0.75 shrinks each side to
     * three quarters, centred.
     */
    private final static float AREA = 0.75f;

    private RelativeLayout _container;
    private RelativeLayout _viewfinder;
    private View _frameLeft;
    private View _frameTop;
    private View _frameRight;
    private View _frameBottom;

    /**
     * Geometry of the last drawn frame, which refresh compares against to skip redundant layout.
     * forceRefresh sets these to -1 so the comparison sees a change unless the new frame happens
     * to match -1.
     */
    private int _lastWidth;
    private int _lastHeight;
    private int _lastTop;
    private int _lastLeft;

    private int _previewWidth;
    private int _previewHeight;

    private Resolution _resolution;
    private StabilizationPoint _stabilizationPoint;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.preview_hud_fragment, container, false);
        // Listens for layout passes so the frame is recomputed once the container gets or changes
        // its size. The listener is removed again in onDestroyView.
        view.getViewTreeObserver().addOnGlobalLayoutListener(this);
        _container = view.findViewById(R.id.container);
        _viewfinder = view.findViewById(R.id.viewfinder);
        _frameLeft = view.findViewById(R.id.hudFrameLeft);
        _frameTop = view.findViewById(R.id.hudFrameTop);
        _frameRight = view.findViewById(R.id.hudFrameRight);
        _frameBottom = view.findViewById(R.id.hudFrameBottom);
        return view;
    }

    @Override
    public void onDestroyView()
    {
        // Stops layout callbacks before the view is destroyed, so refresh is not driven for a view
        // that is going away.
        getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
        super.onDestroyView();
    }

    @Override
    public void onGlobalLayout(){ refresh(); }

    public void setPreviewSize(int width, int height)
    {
        _previewWidth = width;
        _previewHeight = height;
        forceRefresh();
    }

    public void setResolution(Resolution r, boolean forceRefresh)
    {
        _resolution = r;

        if (forceRefresh)
            forceRefresh();
    }

    public void setStabilizationPoint(StabilizationPoint p, boolean forceRefresh)
    {
        _stabilizationPoint = p;

        if (forceRefresh)
            forceRefresh();
    }

    private void forceRefresh()
    {
        _lastLeft = -1;
        _lastTop = -1;
        _lastHeight = -1;
        _lastWidth = -1;

        refresh();
    }

    /**
     * Worked example: resolution 1920x1080, preview 960x720, container 1000x800. hudScale =
     * max(2.0, 1.5) = 2.0. The frame is round(960*0.75)=720 by round(540*0.75)=405. Left =
     * (960-720)/2 + (1000-960)/2 = 140. Top = 157 + 40 = 197, with integer division.
     */
    private void refresh()
    {
        int w = _container.getWidth();
        int h = _container.getHeight();
        // Does nothing until the container is laid out and all inputs are set. Later setter calls
        // and layout passes run it again.
        if (w < 1 || h < 1 || _previewWidth < 1 || _previewHeight < 1 || _resolution == null || _stabilizationPoint == null)
            return;

        // The larger of the two ratios makes the resolution rectangle, kept at its aspect ratio,
        // fit inside the preview on both axes.
        float hudScale = Math.max(((float)_resolution.width) / _previewWidth, ((float)_resolution.height) / _previewHeight);
        int hudWidth = Math.round((_resolution.width / hudScale) * AREA);
        int hudHeight = Math.round((_resolution.height / hudScale) * AREA);
        // Centres the frame within the preview, and treats the preview as centred within the
        // container.
        int hudLeft = (_previewWidth - hudWidth) / 2 + (w - _previewWidth) / 2;
        int hudTop = (_previewHeight - hudHeight) / 2 + (h - _previewHeight) / 2;

        if (hudWidth != _lastWidth || hudHeight != _lastHeight || _lastTop != hudTop || _lastLeft != hudLeft)
        {
            _lastWidth = hudWidth;
            _lastHeight = hudHeight;
            _lastTop = hudTop;
            _lastLeft = hudLeft;

            Log.d(TAG, String.format("%d %d (%d x %d)", w, h, hudWidth, hudHeight));

            // Left and right edges span the frame's height, while top and bottom span its width.
            // Edge thickness comes from the layout, and the right and bottom edges start at the
            // far sides.
            setPos(_frameLeft, hudLeft, hudTop, null, hudHeight);
            setPos(_frameTop, hudLeft, hudTop, hudWidth, null);
            setPos(_frameRight, hudLeft + hudWidth, hudTop, null, hudHeight);
            setPos(_frameBottom, hudLeft, hudTop + hudHeight, hudWidth, null);

            _frameLeft.setVisibility(View.VISIBLE);
            _frameTop.setVisibility(View.VISIBLE);
            _frameRight.setVisibility(View.VISIBLE);
            _frameBottom.setVisibility(View.VISIBLE);

            // Without both coordinates the marker is hidden.
            if (_stabilizationPoint.x != null && _stabilizationPoint.y != null)
            {
                ViewGroup.LayoutParams p = _viewfinder.getLayoutParams();
                // The point's x and y scale the frame's width and height, and half the marker's
                // layout size is subtracted to centre it there. In the example above, x = 0.5
                // gives 140 + 360 - width/2.
                int viewfinderLeft = hudLeft + Math.round(hudWidth * _stabilizationPoint.x) - p.width / 2;
                int viewfinderTop = hudTop + Math.round(hudHeight * _stabilizationPoint.y) - p.height / 2;
                setPos(_viewfinder, viewfinderLeft, viewfinderTop, null, null);
                _viewfinder.setVisibility(View.VISIBLE);
            }
            else
            {
                _viewfinder.setVisibility(View.GONE);
            }

            // The whole HUD becomes visible only after the first complete layout.
            _container.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Positions a view through its left and top margins, so its layout params must be
     * MarginLayoutParams or the cast throws. Right and bottom margins are reset to 0, and a null
     * width or height leaves that size unchanged.
     */
    private void setPos(View view, int x, int y, Integer w, Integer h)
    {
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
        p.setMargins(x, y, 0, 0);
        if (w != null)
            p.width = w;

        if (h != null)
            p.height = h;

        view.setLayoutParams(p);
    }
}
