/*
 * Estimates camera motion between frames from a FramesReader by tracking corners with pyramidal
 * Lucas-Kanade optical flow. process starts at the first or last frame and converts each frame to
 * grayscale. It tracks points from the previously processed frame into the next, then stores the
 * tracked points and a shift-plus-rotation transform under each frame's index. With chain tracking
 * the same points carry from frame to frame, so index k names one feature in every frame;
 * otherwise corners are found again at each step and lost points are dropped. The handler is
 * polled before each frame and given progress after it.
 */
package com.dradetia.hyperZoom.stablizier;

import android.graphics.Bitmap;
import android.util.Log;

import com.dradetia.hyperZoom.renderer.FramesReader;

import java.util.ArrayList;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;
import org.opencv.android.Utils;
import org.opencv.calib3d.Calib3d;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.core.TermCriteria;
import org.opencv.imgproc.Imgproc;
import org.opencv.video.Video;

public class OpticalFlowProcessor {

    private static final String TAG = OpticalFlowProcessor.class.getName();

    static {
        // OpenCV's native library must be loaded before the first Mat is made.
        Loader.load(opencv_java.class);
    }

    private final FramesReader _reader;
    private final FramesStabilizerHandler _handler;

    public OpticalFlowProcessor(FramesReader reader, FramesStabilizerHandler handler)
    {
        if (reader == null) throw new NullPointerException("reader");
        if (handler == null) throw new NullPointerException("handler");
        _reader = reader;
        _handler = handler;
    }

    /**
     * Needs at least one frame; with exactly one, the loop never runs and that frame's points stay
     * null. Throws InterruptedException as soon as the handler reports cancellation.
     */
    public Result process(boolean reverseFramesOrder, boolean chainTracking) throws InterruptedException {
        int count = _reader.count();
        //Converts frames to grayscale OpenCV Mat
        Point[][] resultFramesPoints = new Point[count][];
        Transform[] resultTransforms = new Transform[count];
        MatOfByte bNextPtsStatus = new MatOfByte();
        MatOfFloat err = new MatOfFloat();
        // With 5 frames in reverse, the reference is frame 4 and the loop visits 3, 2, 1, 0;
        // forward, it is frame 0 followed by 1 to 4.
        int refIndex = reverseFramesOrder ? count - 1 : 0;
        Bitmap bitmap = _reader.read(refIndex);
        int frameWidth = bitmap.getWidth();
        int frameHeight = bitmap.getHeight();
        Mat colorRefMat = toMat(bitmap);
        bitmap.recycle();
        Mat refMat = new Mat();
        Mat nextMat = new Mat();
        MatOfPoint tempCorners = new MatOfPoint();
        MatOfPoint2f refPts = null;
        MatOfPoint2f nextPts = new MatOfPoint2f();
        Imgproc.cvtColor(colorRefMat, refMat, Imgproc.COLOR_BGR2GRAY);

        //Transform of the reference frame is the identity transform
        resultTransforms[refIndex] = new Transform(0, 0, 0);

        // Search sizes scale with the frame diagonal: for 1920x1080 the diagonal is about 2203, so
        // corners are kept about 63 px apart and the tracking window is about 79 px.
        double frameDiag = Math.hypot(frameWidth, frameHeight);
        double minDistance = frameDiag / 35;
        Size pyrLkWindowSize = new Size(frameDiag / 28, frameDiag / 28);
        Log.d(TAG, String.format("minDist: %f, pyrSize: %fx%f", minDistance, pyrLkWindowSize.width, pyrLkWindowSize.height));
        Mat colorNextMat = null;
        try {
            for (int i = 1; i < count; i++) {
                checkCancelled();
                int frameIndex = reverseFramesOrder ? count - i - 1 : i;

                // Corners are found on the first step in every mode, and on every step when not
                // chaining; at most 400 are kept, each at least 1% as strong as the best corner
                // and minDistance from the others.
                if (i == 1 || !chainTracking) {
                    Imgproc.goodFeaturesToTrack(refMat, tempCorners, 400, 0.01, minDistance);
                    refPts = to2f(tempCorners);
                    if (i == 1)
                        resultFramesPoints[refIndex] = toPoints(refPts);
                }

                bitmap = _reader.read(frameIndex);
                colorNextMat = toMat(bitmap);
                bitmap.recycle();
                Imgproc.cvtColor(colorNextMat, nextMat, Imgproc.COLOR_BGR2GRAY);

                TermCriteria tc = new TermCriteria(TermCriteria.COUNT | TermCriteria.EPS, 30, 0.01);
                // Uses up to 25 pyramid levels; status gets 1 for each point that was found, and
                // nextPts has the same count and order as refPts.
                Video.calcOpticalFlowPyrLK(refMat, nextMat, refPts, nextPts, bNextPtsStatus, err, pyrLkWindowSize, 25, tc, Video.OPTFLOW_LK_GET_MIN_EIGENVALS, 0);
                // Points are stored before filtering, so with non-chained tracking this array can
                // include points whose status is 0.
                resultFramesPoints[frameIndex] = toPoints(nextPts);

                // Filtering is skipped when chaining because dropping points would break the
                // one-index-per-feature order across frames.
                if (!chainTracking) {
                    Point[] oldPts = refPts.toArray();
                    Point[] newPts = nextPts.toArray();
                    ArrayList<Point> filtOldPts = new ArrayList<>();
                    ArrayList<Point> filtNewPts = new ArrayList<>();

                    int before = newPts.length;
                    for (int k = 0; k < newPts.length; k++) {
                        if (bNextPtsStatus.get(k, 0)[0] == 1) {
                            filtOldPts.add(oldPts[k]);
                            filtNewPts.add(newPts[k]);
                        }
                    }

                    Point[] keptOldPts = filtOldPts.toArray(new Point[filtOldPts.size()]);
                    Point[] keptNewPts = filtNewPts.toArray(new Point[filtNewPts.size()]);

                    refPts.release();
                    nextPts.release();
                    refPts = new MatOfPoint2f(keptOldPts);
                    nextPts = new MatOfPoint2f(keptNewPts);
                    int after = keptNewPts.length;
                    Log.d(TAG, String.format("filtered: %d, left: %d", before - after, after));
                }

                // Fits rotation, uniform scale and translation between the two point sets; an
                // empty result means no fit was found and is treated as no motion.
                Mat transformMat = Calib3d.estimateAffinePartial2D(refPts, nextPts);
                Transform resultT;
                if (transformMat.rows() < 1 || transformMat.cols() < 1) {
                    resultT = new Transform(0, 0, 0);
                } else {
                    // For the matrix [s·cos, -s·sin, tx; s·sin, s·cos, ty], atan2 yields the angle
                    // and both sx and sy recover s; the translation is negated to undo the
                    // measured shift.
                    double dx = -transformMat.get(0, 2)[0];
                    double dy = -transformMat.get(1, 2)[0];
                    double da = Math.atan2(transformMat.get(1, 0)[0], transformMat.get(1, 1)[0]);
                    double sx = transformMat.get(0, 0)[0] / Math.cos(da);
                    double sy = transformMat.get(1, 1)[0] / Math.cos(da);

                    // Scaling acts about the image origin, and this term moves it to the centre:
                    // for example, s = 1.02 on a 1920-wide frame adds (1 - 1.02) × 960 = -19.2 to
                    // dx.
                    dx += (1 - sx) * frameWidth / 2;
                    dy += (1 - sy) * frameHeight / 2;

                    resultT = new Transform(dx, dy, da);
                    Log.d(TAG, "a: " + Math.toDegrees(da)  + ", sx: " + sx + ", sy: " + sy);
                }
                Log.d(TAG, String.format("%d: x=%.2f, y=%.2f, a=%.2f", frameIndex, resultT.x, resultT.y, resultT.a));
                resultTransforms[frameIndex] = resultT;
                colorRefMat.release();
                colorNextMat.release();
                transformMat.release();
                refMat.release();
                refPts.release();
                // The current frame becomes the reference for the next one
                refMat = nextMat;
                nextMat = new Mat();
                if (chainTracking) {
                    refPts = nextPts;
                    nextPts = new MatOfPoint2f();
                }
                // Progress counts the reference frame as done: with 5 frames it goes 2/5, 3/5,
                // 4/5, then 1.
                _handler.onStabilizationProgress((1f + i) / count);
            }
        } finally {
            // Frees the last step's Mats whether the loop finished or was cancelled; skipped when
            // no frame after the reference was read.
            if (colorNextMat != null) {
                colorNextMat.release();
                nextMat.release();
            }
        }

        OpticalFlowProcessor.Result result = new OpticalFlowProcessor.Result();
        result.frameCount = count;
        result.frameWidth = frameWidth;
        result.frameHeight = frameHeight;
        result.points = resultFramesPoints;
        result.transforms = resultTransforms;
        return result;
    }

    private void checkCancelled() throws InterruptedException {
        if (_handler.isCancelled())
            throw new InterruptedException();
    }

    public static Mat toMat(Bitmap bitmap) {
        Mat mat = new Mat();
        Utils.bitmapToMat(bitmap, mat);
        return mat;
    }

    public  static MatOfPoint2f to2f(MatOfPoint points){
        return new MatOfPoint2f(points.toArray());
    }

    public static Point[] toPoints(MatOfPoint2f points2f){
        return points2f.toArray();
    }

    private  static String matToStr(Mat mat){
        String s = "";
        for(int x=0;x<mat.rows();x++) {
            for (int y = 0; y < mat.cols(); y++) {
                s += mat.get(x,y)[0] + " ";
            }
            s += "\n";
        }
        return s;
    }

    /**
     * All arrays are indexed by frame number; each transform is relative to the frame processed
     * just before it, and the reference frame has the identity.
     */
    public static class Result {
        public Point[][] points;
        public Transform[] transforms;
        public int frameWidth;
        public int frameHeight;
        public int frameCount;
    }
}
