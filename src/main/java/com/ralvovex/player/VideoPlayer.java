/*
 * Controls playback of one video file. It owns the PlayerView, uses the shared decoder instance
 * and keeps at most one playback thread at a time, reporting UI changes by posting message codes
 * to the given Handler. prepare must run before playing: it decodes the source and leaves state
 * paused or in the error state. The synchronized play, stop and seek methods change state and
 * indexFrame, and they end a running thread by setting its exit flag and joining it before another
 * is started. While playback is paused, refreshView pushes the frame at indexFrame to the view.
 */
package com.ralvovex.player;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ralvovex.codec.decoder.VideoDecoder;
import com.ralvovex.videocamillusion.PlayerActivity;

public class VideoPlayer {
	private String sourcePath;
	private Handler mHandler;
	private VideoPlayerThread thread;
	private VideoDecoder decoder;
	private int screenWidth, screenHeight;

	public static final int STATE_NOT_READY = 0;
	public static final int STATE_PAUSED = 1;
	public static final int STATE_PLAYING = 2;
	public static final int STATE_ERROR_MOVIE = 10;

	public static final int SCALE_MODE_KEEP_RATIO = 0;
	public static final int SCALE_MODE_FULL = 1;
	public static final int SCALE_MODE_ORIGINAL = 2;

	/**
	 * Public so the playback thread can write state and indexFrame directly while it runs.
	 */
	public int state;
	public int indexFrame;
	/**
	 * One of the SCALE_MODE constants; nextScale cycles it.
	 */
	public int scale;

	public PlayerView playerView;

	public VideoPlayer(String sourcePath, Handler mHandler, Context c, int screenWidth, int screenHeight) {
		this.sourcePath = sourcePath;
		this.mHandler = mHandler;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;

		state = STATE_NOT_READY;
		indexFrame = 0;
		scale = SCALE_MODE_KEEP_RATIO;
		playerView = new PlayerView(c, screenWidth, screenHeight, scale);
		decoder = VideoDecoder.getInstance();
	}

	public void prepare() {
		decoder.setVideoName(sourcePath);
		decoder.decode();
		state = STATE_PAUSED;
		// State is set to paused first and then overwritten if the decoder did not reach its
		// decode-ok state.
		if (decoder.state != VideoDecoder.STATE_DECODE_OK) {
			Log.i("vid", "Error decoding video");
			state = STATE_ERROR_MOVIE;
		}
	}

	public synchronized void stopButton() {
		if (state == STATE_PLAYING) {
			stopThread();
		}
		indexFrame = 0;
		state = STATE_PAUSED;
		refreshTimeAndSeekbar();
		refreshView();
	}

	public synchronized void pauseSeekbar(int index) {
		if (state == STATE_PLAYING) {
			stopThread();
			setPlayButton();
		}
		state = STATE_PAUSED;
		// Maps seekbar percent 0..100 onto frames 0..numberOfFrames-1, multiplying before
		// dividing; for example, 251 frames at 40 gives 250*40/100 = 100.
		indexFrame = (decoder.numberOfFrames - 1) * index / 100;
		refreshView();
		refreshTime();
	}

	public synchronized void playButton() {
		if (state == STATE_PAUSED) {
			// Joins any earlier thread that has already finished before a new one is created.
			stopThread();
			// At the last frame, play does not start a thread; it rewinds to frame 0 through
			// stopButton.
			if (indexFrame < decoder.numberOfFrames - 1) {
				thread = new VideoPlayerThread(this);
				thread.start();
				setPauseButton();
			} else
				stopButton();
		} else if (state == STATE_PLAYING) {
			stopThread();
			setPlayButton();
			// State is set only after the join; the thread's own cleanup has already set it paused
			// too.
			state = STATE_PAUSED;
		}
	}

	public void nextScale() {
		// Cycles 0, 1, 2, 0 through keep-ratio, full and original.
		scale = (scale + 1) % 3;
		setScale(scale);
	}

	public void setScale(int newScale) {
		playerView.setPreviewMode(newScale);
		// While playing, the new mode is picked up by the thread's next setBitmap call.
		if (state == STATE_PAUSED)
			refreshView();

		Message changeScaleMsg = new Message();
		changeScaleMsg.setTarget(mHandler);
		changeScaleMsg.what = PlayerActivity.HANDLER_UPDATE_SCALE;
		changeScaleMsg.sendToTarget();
	}

	public void refreshView() {
		try {

			// If getting or setting the frame throws, the exception is discarded and the view
			// keeps its previous image.
			playerView.setBitmap(decoder.getFrame(indexFrame), indexFrame);
			playerView.postInvalidate();
		} catch (Exception e) {
		}
	}

	public void setPlayButton() {// to play
		Message stopMsg = new Message();
		stopMsg.setTarget(mHandler);
		stopMsg.what = PlayerActivity.HANDLER_PAUSE_PLAYING;
		stopMsg.sendToTarget();
	}

	private void setPauseButton() {// the video is playing
		Message pauseMsg = new Message();
		pauseMsg.setTarget(mHandler);
		pauseMsg.what = PlayerActivity.HANDLER_START_PLAYING;
		pauseMsg.sendToTarget();
	}

	public void refreshTime() {// only the time (not seekbar)
		Message refreshTimeMsg = new Message();
		refreshTimeMsg.setTarget(mHandler);
		refreshTimeMsg.arg1 = indexFrame;
		refreshTimeMsg.what = PlayerActivity.HANDLER_REFRESH_TIME;
		refreshTimeMsg.sendToTarget();
	}

	public void refreshTimeAndSeekbar() {
		Message refreshTimeAndSeekMsg = new Message();
		refreshTimeAndSeekMsg.setTarget(mHandler);
		refreshTimeAndSeekMsg.arg1 = indexFrame;
		refreshTimeAndSeekMsg.what = PlayerActivity.HANDLER_REFRESH_TIME_AND_SEEKBAR;
		refreshTimeAndSeekMsg.sendToTarget();
	}

	/**
	 * Blocks until the thread ends; that thread posts its own UI messages and resets state during
	 * cleanup.
	 */
	public synchronized void stopThread() {
		if (thread != null) {
			thread.urgentExit = true;
			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

}
