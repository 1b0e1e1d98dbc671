/*
 * A four-slide tutorial screen in which each slide pairs a looping raw video with a title and a
 * description. Taps on the next button or the text area move forward, and the previous button
 * moves back. Every change of slide goes through reloadSlide, which updates the buttons, the
 * counter and the texts and then calls play to swap the video. Moving past the last slide closes
 * the activity. The cut-out helper is driven from onCreate, onAttachedToWindow and
 * onDetachedFromWindow in that lifecycle order.
 */
package com.dradetia.hyperZoom.app.activities.tutorial;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import com.dradetia.hyperZoom.R;
import com.dradetia.hyperZoom.app.utils.CutOutManager;

import java.util.Locale;

public class TutorialActivity extends Activity implements View.OnClickListener, MediaPlayer.OnPreparedListener {
	private final String TAG = TutorialActivity.class.getName();
	private final CutOutManager _cutOut = new CutOutManager(this, R.id.safeArea);
	private final int STEP_COUNT = 4;
	private Button _prevButton, _nextButton;
	private View _textContainer;
	private TextView _slideNumberTextView, _titleTextView, _descriptionTextView;
	private VideoView _videoView;
	/**
	 * Zero-based slide index, kept in the range 0 to STEP_COUNT - 1 by the click handlers. It
	 * starts at 0 because it is an int field.
	 */
	private int _currentSlide;

// constructor
	// none

// methods
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);

		_prevButton = findViewById(R.id.prevButton);
		_prevButton.setOnClickListener(this);
		_nextButton = findViewById(R.id.nextButton);
		_nextButton.setOnClickListener(this);
		_textContainer = findViewById(R.id.textContainer);
		_textContainer.setOnClickListener(this);
		_slideNumberTextView = findViewById(R.id.slideNumberTextView);
		_titleTextView = findViewById(R.id.titleTextView);
		_descriptionTextView = findViewById(R.id.descriptionTextView);
		_videoView = findViewById(R.id.videoView);
		_videoView.setOnPreparedListener(this);

		_cutOut.create();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		_cutOut.attach();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		_cutOut.detach();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilding the slide here, and not only in onCreate, restarts the current video each
		// time the activity returns to the foreground.
		reloadSlide();
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// Looping has to be set on each prepared player, because every call to setVideoURI in play
		// prepares a new one.
		mediaPlayer.setLooping(true);
	}

	@Override
	public void onClick(View view) {
		// The whole text area acts as a second next button.
		if (view == _nextButton || view == _textContainer) {
			onNextButtonClicked();
		} else if (view == _prevButton) {
			onPrevButtonClicked();
		}
	}

	private void onNextButtonClicked() {
		// On the last slide (index 3) the next button reads "done" and closes the activity instead
		// of advancing.
		if (_currentSlide < STEP_COUNT - 1) {
			_currentSlide++;
			reloadSlide();
		} else {
			finish();
		}
	}

	private void onPrevButtonClicked() {
		// Has no effect at index 0, where the button is also hidden.
		if (_currentSlide > 0) {
			_currentSlide--;
			reloadSlide();
		}
	}

	private void reloadSlide() {
		int videoResource, titleResource, descriptionResource;
		// The default branch is placed before case 0 but only matches slide 3 or an out-of-range
		// index; cases 1, 2 and 0 are matched exactly.
		switch (_currentSlide) {
			case 1: {
				videoResource = R.raw.tutorial_zoom;
				titleResource = R.string.tutorial_recording_title;
				descriptionResource = R.string.tutorial_recording_description;
				break;
			}
			case 2: {
				videoResource = R.raw.tutorial_ok;
				titleResource = R.string.tutorial_smooth_title;
				descriptionResource = R.string.tutorial_smooth_description;
				break;
			}
			default: {
				videoResource = R.raw.tutorial_wrong;
				titleResource = R.string.tutorial_shake_title;
				descriptionResource = R.string.tutorial_shake_description;
				break;
			}
			case 0: {
				videoResource = R.raw.tutorial_example;
				titleResource = R.string.tutorial_create_title;
				descriptionResource = R.string.tutorial_create_description;
				break;
			}
		}

		_prevButton.setVisibility(_currentSlide == 0 ? View.GONE : View.VISIBLE);
		_nextButton.setText(getText(_currentSlide == STEP_COUNT - 1 ? R.string.tutorial_done : R.string.tutorial_next));

		// Shows a one-based position, so index 2 displays "3/4".
		_slideNumberTextView.setText(String.format(Locale.ENGLISH, "%d/%d", _currentSlide + 1, STEP_COUNT));
		_titleTextView.setText(getText(titleResource));
		_descriptionTextView.setText(getText(descriptionResource));
		play(videoResource);
	}

	private void play(int rawId) {
		// Builds an android.resource URI that points at the raw resource by its numeric id within
		// this package.
		String videoUrl = "android.resource://" + getPackageName() + '/' + Integer.toString(rawId);
		Uri uri = Uri.parse(videoUrl);

		// Any current playback is stopped before the URI is replaced, so two clips never overlap.
		if (_videoView.isPlaying()) {
			_videoView.stopPlayback();
		}
		_videoView.setVideoURI(uri);
		_videoView.requestFocus();
		_videoView.start();

		Log.d(TAG, String.format("Play video: %s.", videoUrl));
	}
}
