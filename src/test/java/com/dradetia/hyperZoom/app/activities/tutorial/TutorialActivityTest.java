/*
 * Steps TutorialActivity through its four slides with the next button, a tap on the text area and
 * the prev button. On each slide it checks the counter, the title, the video resource and that the
 * video is playing, and it checks that Done on the last slide finishes the activity. assertSlide
 * reads the video URI through ShadowWindowVideoView, a shadow from the test host package.
 */
package com.dradetia.hyperZoom.app.activities.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.dradetia.hyperZoom.R;
import com.dradetia.hyperZoom.host.ShadowWindowVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    private static void assertSlide(TutorialActivity activity, String counter, int title, int video) {
        assertEquals(counter, ((TextView) activity.findViewById(R.id.slideNumberTextView)).getText().toString());
        assertEquals(activity.getString(title), ((TextView) activity.findViewById(R.id.titleTextView)).getText().toString());
        ShadowWindowVideoView videoView = Shadow.extract(activity.findViewById(R.id.videoView));
        assertEquals("android.resource://com.dradetia.hyperzoom/" + video, videoView.getVideoUri().toString());
        assertTrue(((android.widget.VideoView) activity.findViewById(R.id.videoView)).isPlaying());
    }

    @Test
    public void nextTapAndPrevMoveThroughFourSlidesAndDoneCloses() {
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        View next = activity.findViewById(R.id.nextButton);
        View prev = activity.findViewById(R.id.prevButton);
        assertSlide(activity, "1/4", R.string.tutorial_create_title, R.raw.tutorial_example);
        // The first slide has no prev button.
        assertEquals(View.GONE, prev.getVisibility());

        next.performClick();
        assertSlide(activity, "2/4", R.string.tutorial_recording_title, R.raw.tutorial_zoom);
        assertEquals(View.VISIBLE, prev.getVisibility());
        // A tap on the text container moves one slide forward, like next.
        activity.findViewById(R.id.textContainer).performClick();
        assertSlide(activity, "3/4", R.string.tutorial_smooth_title, R.raw.tutorial_ok);
        prev.performClick();
        assertSlide(activity, "2/4", R.string.tutorial_recording_title, R.raw.tutorial_zoom);

        next.performClick();
        next.performClick();
        assertSlide(activity, "4/4", R.string.tutorial_shake_title, R.raw.tutorial_wrong);
        // On the last slide the next button reads Done, and clicking it finishes the activity
        // instead of moving on.
        assertEquals("Done", ((TextView) next).getText().toString());
        assertFalse(activity.isFinishing());
        next.performClick();
        assertTrue(activity.isFinishing());
    }
}
