/*
 * Plays the decoded video from player.indexFrame on a background thread, pacing frames against
 * wall-clock time using the decoder's frame timestamps. When the decoder has audio, a second
 * thread streams 16-bit mono PCM from the source file to an AudioTrack that the constructor
 * creates and starts. run marks the player as playing and shows frames until the last one or until
 * urgentExit is set. It then waits for the audio thread, releases the track and returns the player
 * to paused. A frame that is too late makes the loop skip one frame.
 */
package com.ralvovex.player;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.ralvovex.codec.decoder.VideoDecoder;

import java.io.FileInputStream;
import java.io.IOException;

public class VideoPlayerThread extends Thread {

	/**
	 * In milliseconds: a frame more than 10 ms late makes the loop skip one frame.
	 */
	public static final int TOLERANCE = -10;

	VideoPlayer player;
	/**
	 * Set by VideoPlayer.stopThread, and by run itself after the loop to stop the audio thread;
	 * volatile so both threads see the change.
	 */
	volatile boolean urgentExit;
	long startTime;
	long initialTime;
	long audioArrayPos;
	byte[] audioBuffer;
	int audioBufferSize;
	boolean firstTime;
	Bitmap tempBitmap;
	AudioTrack audioTrack;
	/**
	 * Frame times are divided by 1000 when converted to samples, so they are treated as
	 * milliseconds.
	 */
	int timeScale = 1000;
	Thread audioThread;
	volatile boolean audioThreadFinish;

	private VideoDecoder decoder;

	public VideoPlayerThread(VideoPlayer player) {
		super();
		this.player = player;
		urgentExit = false;

		decoder = VideoDecoder.getInstance();
		if (decoder.hasAudio) {
			int audioSize = AudioTrack.getMinBufferSize(decoder.audioFreq, AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			// Fallback when getMinBufferSize returns an error code: audioFreq rounded down to an
			// even byte count, e.g. 44101 becomes 44100; the track gets twice that.
			if (audioSize <= 0)
				audioSize = (decoder.audioFreq >> 1) << 1;
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, decoder.audioFreq, AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, 2 * audioSize, AudioTrack.MODE_STREAM);
			audioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
			if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED)
				audioTrack.play();
		}
	}

	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		player.state = VideoPlayer.STATE_PLAYING;
		firstTime = true;
		audioThreadFinish = false;
		// Each audio chunk holds about 1/16 second of 16-bit mono samples: 44100 Hz gives 2756
		// samples, i.e. 5512 bytes.
		audioBufferSize = (decoder.audioFreq >> 4) << 1;
		audioBuffer = new byte[audioBufferSize];

		int firstIndex = player.indexFrame;
		int screenDispl;

		while (player.indexFrame < decoder.numberOfFrames && !urgentExit) {
			tempBitmap = decoder.getFrame(player.indexFrame);

			if (firstTime) {
				firstTime = false;
				// The start is backdated by the first frame's timestamp, so frame n is due at
				// initialTime plus its own timestamp.
				initialTime = System.currentTimeMillis();
				if (player.indexFrame != 0)
					initialTime -= getSampleTotal(player.indexFrame);

				if (decoder.hasAudio) {
					audioThread = new Thread(new Runnable() {
						public void run() {
							if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
								FileInputStream is = null;
								int auWriteNum = 0;
								// move mdat atom pointer to the correct place
								int audioStart;
								int startByte = 0;
								int mdatSize;

								mdatSize = decoder.maudAtomData.getDataSize();
								// Byte offset is 2 bytes per sample times ms times Hz over 1000,
								// computed in long to avoid overflow; 1500 ms at 22050 Hz gives
								// 66150.
								audioStart = (int) (2L * ((long) decoder.getFrameTime(firstIndex) * decoder.audioFreq / timeScale));

								Log.i("vid", "music new " + audioStart);
								try {
									is = new FileInputStream(decoder.uri);
									startByte = audioStart;
									is.skip(decoder.maudAtomData.getDataOffset() + audioStart);
								} catch (Exception e) {
									e.printStackTrace();
								}

								// a file that cannot be opened plays without sound
								while (is != null && startByte < mdatSize && !urgentExit) {
									try {
										// The last chunk is clipped so reading stops at the end of
										// the audio data.
										if (startByte + audioBufferSize > mdatSize)
											auWriteNum = is.read(audioBuffer, 0, mdatSize - startByte);
										else
											auWriteNum = is.read(audioBuffer, 0, audioBufferSize);
									} catch (IOException e) {
										e.printStackTrace();
									}
									// The offset advances by the bytes the track accepted; in
									// stream mode write blocks, which paces this thread to
									// playback speed.
									startByte += audioTrack.write(audioBuffer, 0, auWriteNum);
								}
								try {
									if (is != null)
										is.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							Log.i("vid", "Audio thread end");
							// Also set when the track never initialized, so the wait loop in run
							// can end.
							audioThreadFinish = true;
						}
					});
					audioThread.start();
				} else
					audioThreadFinish = true;
			}

			screenDispl = 0;
			// The first frame is shown at once; later frames wait for the rest of their due time.
			if (player.indexFrame != firstIndex)
				screenDispl = (int) (initialTime + getSampleTotal(player.indexFrame) - System.currentTimeMillis());

			if (screenDispl > 0) {
				try {
					Thread.sleep(screenDispl);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else if (screenDispl < TOLERANCE) {
				// too late: skip a frame
				Log.i("vid", "DELAY: " + (-1 * screenDispl) + " ms /frame " + player.indexFrame + " first " + firstIndex);
				// Together with the normal increment below, a late frame advances the index by
				// two.
				player.indexFrame++;
			}

			try {
				player.playerView.setBitmap(tempBitmap, player.indexFrame);
				player.playerView.postInvalidate();
			} catch (Exception e) {
			}
			player.refreshTimeAndSeekbar();
			player.indexFrame++;
		}

		// Records whether the stop came from outside before the flag is reused to stop the audio
		// thread.
		boolean realExit = urgentExit;
		urgentExit = true;
		// Polls every 20 ms so the track is not released while the audio thread still writes to
		// it.
		while (!audioThreadFinish) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (audioTrack != null) {
			audioTrack.pause();
			audioTrack.flush();
			audioTrack.release();
			Log.i("vid", "release Audiotrack");
		}

		// Reaching the end rewinds to frame 0; an outside stop keeps the current position.
		if (!realExit) {
			player.indexFrame = 0;
		}

		player.setPlayButton();
		player.state = VideoPlayer.STATE_PAUSED;

		player.refreshTimeAndSeekbar();
		player.refreshView();
		Log.i("vid", "Video thread end");
	}

	/**
	 * Returns the frame's timestamp, which run uses as milliseconds from the start.
	 */
	int getSampleTotal(int nframe) {
		return decoder.getFrameTime(nframe);
	}
}
