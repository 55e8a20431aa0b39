/*
 * Writes one QuickTime movie per recording, holding JPEG frames and optional sound, through a
 * single shared instance. recButtonPressed opens a new file, writes the leading atoms, prepares
 * the mdat, stsz and stts collectors and starts SaveAudioThread. addFrame then times each frame
 * and encodes it through EncodeThread, on its own thread or inline. stopRecording joins both
 * threads, appends the sound read from sample.pcm, and builds the moov tree through trak. state
 * moves from STOPPED to SAVING_FIRST_FRAME to SAVING_FRAMES and back, and the public atom fields
 * are the state shared with the encoding threads.
 */
package com.ralvovex.codec.encoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.ralvovex.codec.mjpeg.AtomContainer;
import com.ralvovex.codec.mjpeg.AtomData;
import com.ralvovex.codec.mjpeg.DrefAtomData;
import com.ralvovex.codec.mjpeg.ElstAtomData;
import com.ralvovex.codec.mjpeg.FtypAtomData;
import com.ralvovex.codec.mjpeg.Hdlr1AtomData;
import com.ralvovex.codec.mjpeg.Hdlr2AtomData;
import com.ralvovex.codec.mjpeg.MaudAtomData;
import com.ralvovex.codec.mjpeg.MdatAtomData;
import com.ralvovex.codec.mjpeg.MdhdAtomData;
import com.ralvovex.codec.mjpeg.MvhdAtomData;
import com.ralvovex.codec.mjpeg.SmhdAtomData;
import com.ralvovex.codec.mjpeg.StcoAtomData;
import com.ralvovex.codec.mjpeg.StscAtomData;
import com.ralvovex.codec.mjpeg.StsdAtomData;
import com.ralvovex.codec.mjpeg.StszAtomData;
import com.ralvovex.codec.mjpeg.SttsAtomData;
import com.ralvovex.codec.mjpeg.TkhdAtomData;
import com.ralvovex.codec.mjpeg.VmhdAtomData;
import com.ralvovex.codec.mjpeg.WideAtomData;
import com.ralvovex.managers.MediaManager;
import com.ralvovex.videocamillusion.VideoillusionActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the preview frames (JPEG) and the microphone (16-bit mono PCM) into a QuickTime .mov
 * under <storage>/Videocamillusion/: ftyp, wide, mdat (frames), maud (sound), then moov.
 * Reports to the handler with the activity's HANDLER_* codes.
 */
public class VideoEncoder {

	/**
	 * SAVING_FIRST_FRAME lasts until the next addFrame fixes movie time zero.
	 */
	public enum State { STOPPED, SAVING_FIRST_FRAME, SAVING_FRAMES }

	/**
	 * Movie time per real time for SPEED_* 0..4, as SaveAudioThread resamples the sound.
	 */
	private static final float[] SPEED_FACTOR = {2f, 1.25f, 1f, 0.75f, 0.5f};

	/**
	 * Created on the first getInstance and kept for the process, so settings stay between
	 * recordings.
	 */
	private static VideoEncoder instance;

	public State state = State.STOPPED;
	public String fileName;
	public boolean useMultiThread;
	public long audioOffset;
	public int video_quality;
	public boolean save_audio;
	public int audio_freq;
	/**
	 * Indexes SPEED_FACTOR, so it must be 0..4 or addFrame throws ArrayIndexOutOfBoundsException.
	 */
	public int recordingSpeed;
	public MdatAtomData mdatAtomData;
	public StszAtomData stszAtomData;

	Handler mHandler;
	Context context;
	File file;
	RandomAccessFile out;
	SaveAudioThread audioThread;
	EncodeThread encodeThread;
	SttsAtomData sttsAtomData;
	int width, height;
	long firstFrameTime;
	/**
	 * The whole movie second last sent to the handler, so the time display updates once per second
	 * and not once per frame.
	 */
	int lastSecond;

	public static VideoEncoder getInstance() {
		if (instance == null) {
			instance = new VideoEncoder();
		}
		return instance;
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Only the state is cleared; the file, stream and threads of a recording are not touched.
	 */
	public void reset() {
		state = State.STOPPED;
	}

	public void setVideoProperties(boolean audio, int audioFreq, int videoQuality, boolean multiThread) {
		save_audio = audio;
		audio_freq = audioFreq;
		video_quality = videoQuality;
		useMultiThread = multiThread;
	}

	public void setRecordingSpeed(int speed) {
		recordingSpeed = speed;
	}

	/**
	 * The first kept frame's wall-clock time. Movie time counts from that frame's time on the
	 * sound's clock (firstFrameTime), so the encoder keeps no copy.
	 */
	public void setVideoInitTime(long time) {
	}

	/**
	 * Starts a recording when stopped, otherwise stops it.
	 */
	public void recButtonPressed(int width, int height) {
		// The same button toggles, so any recording state means stop.
		if (state != State.STOPPED) {
			stopRecording();
			return;
		}
		// Without mounted storage, state stays STOPPED and nothing is created.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			mHandler.obtainMessage(VideoillusionActivity.HANDLER_NO_SD).sendToTarget();
			return;
		}
		this.width = width;
		this.height = height;
		String folder = MediaManager.getDefaultStorage() + "/Videocamillusion/";
		MediaManager.createFolderStructure(folder);
		// The name comes from the current millisecond; if a file of that name already exists, the
		// next millisecond is tried.
		do {
			fileName = "VID_" + System.currentTimeMillis() + ".mov";
			file = new File(folder + fileName);
		} while (file.exists());
		try {
			// If the open fails, no atom or thread exists and state stays STOPPED, so the next
			// press tries again from the start.
			out = new RandomAccessFile(file, "rw");
		} catch (IOException e) {
			Log.i("vid", "Exception recButtonPressed: " + e);
			return;
		}
		// ftyp and wide are written before the mdat collector is made, as the file begins with
		// them.
		new FtypAtomData(out).encode();
		new WideAtomData(out).encode();
		mdatAtomData = new MdatAtomData(out);
		stszAtomData = new StszAtomData(out, 0, true);
		sttsAtomData = new SttsAtomData(out, 0, true);
		// The first multi-threaded frame then has no earlier encode for waitForFrame to join.
		encodeThread = null;
		audioOffset = 0;
		audioThread = new SaveAudioThread(mHandler);
		audioThread.start();
		// Set only once the thread runs, so the first addFrame records firstFrameTime.
		state = State.SAVING_FIRST_FRAME;
		mHandler.obtainMessage(VideoillusionActivity.HANDLER_START_RECORDING).sendToTarget();
	}

	/**
	 * True once the audio thread has its start time and the frame is not before it.
	 */
	public boolean isAudioRecordingReady(long frameTime) {
		// audioInitTime 0 means the sound has no start yet. A frame taken before that start would
		// give stopRecording a negative amount of sound to skip.
		return audioThread.audioInitTime != 0 && frameTime >= audioThread.audioInitTime;
	}

	public void addFrame(Bitmap bitmap, long frameTime) throws IOException {
		if (state == State.SAVING_FIRST_FRAME) {
			firstFrameTime = frameTime;
			lastSecond = 0;
			state = State.SAVING_FRAMES;
		}
		// Scaling the time since the first frame, not each gap, keeps rounding from drifting
		// against the sound.
		int movieTime = (int) ((frameTime - firstFrameTime) * SPEED_FACTOR[recordingSpeed]);
		// stts gets the gap between this frame's movie time and the time stts already holds. With
		// SPEED_FACTOR 2 (index 0), a frame 40 ms after the first has movie time 80.
		sttsAtomData.addSampleTime(movieTime - sttsAtomData.totalTime);
		// Joining the previous encode before starting the next keeps at most one encode running
		// and keeps frames in order in mdat. Without multithreading the encode runs on the
		// caller's thread.
		if (useMultiThread) {
			waitForFrame();
			encodeThread = new EncodeThread(bitmap);
			encodeThread.start();
		} else {
			new EncodeThread(bitmap).run();
		}
		// Formats as mm:ss. For example, movieTime 75300 gives lastSecond 75, shown as "01:15".
		if (movieTime / 1000 != lastSecond) {
			lastSecond = movieTime / 1000;
			mHandler.obtainMessage(VideoillusionActivity.HANDLER_UPDATE_TIME, String.format("%02d:%02d", lastSecond / 60, lastSecond % 60)).sendToTarget();
		}
	}

	/**
	 * Waits until the frame last handed to the multi-threaded encoder is written.
	 */
	public void waitForFrame() {
		try {
			// Stays null in single-thread mode and before the first multi-threaded frame.
			if (encodeThread != null) {
				encodeThread.join();
			}
		} catch (InterruptedException e) {
			Log.i("vid", "Exception waitForFrame: " + e);
		}
	}

	/**
	 * Ends the threads, then writes maud (with audio) after mdat and the moov atom after them.
	 */
	public void stopRecording() {
		state = State.STOPPED;
		try {
			// The audio thread is flagged to stop and joined before its PCM file is read below.
			// The last frame encode is joined before mdat is closed, so neither is still writing.
			audioThread.isRecording = false;
			audioThread.join();
			waitForFrame();
			mdatAtomData.encode();
			// One stsz entry per frame. The stts total is in ms, matching mvhd's time scale of
			// 1000.
			int frames = stszAtomData.samplesSize.size();
			int duration = sttsAtomData.totalTime;

			AtomContainer moov = new AtomContainer(out, "moov");
			moov.addAtom(new MvhdAtomData(out, duration, 1000, save_audio));
			moov.addAtom(trak(true, duration, duration, frames, sttsAtomData, stszAtomData, mdatAtomData.getDataOffset()));

			if (save_audio) {
				MaudAtomData maud = new MaudAtomData(out);
				// maud begins at the current end of the file, right after mdat.
				maud.setFileOffset((int) out.getFilePointer());
				// reserves the header, counted in the atom size
				maud.write(new byte[8], 8);
				FileInputStream in = new FileInputStream(MediaManager.getDefaultStorage() + "/sample.pcm");
				// Movie time 0 is the first kept frame: the sound captured before it is left out
				// (scaled like the frame times, 2 bytes a sample).
				if (frames > 0) {
					// Example: sound starting at 1000 ms and the first frame at 1300 ms, factor 1
					// and 44100 Hz, give 300 * 44100 / 1000 = 13230 samples, so 26460 bytes are
					// skipped. With no frame, firstFrameTime was never set, so nothing is skipped.
					in.skip(2 * (long) ((firstFrameTime - audioThread.audioInitTime) * SPEED_FACTOR[recordingSpeed] * audio_freq / 1000));
				}
				byte[] buffer = new byte[8192];
				int n;
				// Copies the sound in 8 KB pieces until read reports the end.
				while ((n = in.read(buffer)) > 0) {
					maud.write(buffer, n);
				}
				in.close();
				maud.encode();
				// 16-bit samples
				int samples = maud.getDataSize() / 2;
				// The track duration is in ms and the media duration in samples, because the
				// sound's time scale is audio_freq. Each sample counts as one unit: 88200 samples
				// at 44100 Hz give 2000 ms.
				moov.addAtom(trak(false, (int) (samples * 1000L / audio_freq), samples, samples,
						new SttsAtomData(out, samples, false), new StszAtomData(out, samples, false), maud.getDataOffset()));
			}
			moov.encode();
			out.close();
		} catch (Exception e) {
			Log.i("vid", "Exception stopRecording: " + e);
		}
		mHandler.obtainMessage(VideoillusionActivity.HANDLER_STOP_RECORDING).sendToTarget();
	}

	/**
	 * After the audio thread failed: the file is closed and removed, no movie is reported.
	 */
	public void stopErrorRecording() {
		// The audio thread is not joined here. Only the frame encode is awaited before the stream
		// closes, and the file is deleted after it is closed.
		state = State.STOPPED;
		waitForFrame();
		try {
			out.close();
		} catch (Exception e) {
			Log.i("vid", "Exception stopErrorRecording: " + e);
		}
		file.delete();
	}

	/**
	 * duration is in ms, mediaDuration in the media's time scale (ms for video, audio_freq for
	 * sound).
	 */
	private AtomContainer trak(boolean isVideo, int duration, int mediaDuration, int samples, AtomData stts, AtomData stsz, int dataOffset) {
		// Each container's children are built first and added in the order they appear inside it:
		// stbl, dinf, minf, mdia, then trak.
		AtomContainer stbl = new AtomContainer(out, "stbl");
		stbl.addAtom(new StsdAtomData(out, width, height, isVideo));
		stbl.addAtom(stts);
		stbl.addAtom(new StscAtomData(out, samples));
		stbl.addAtom(stsz);
		stbl.addAtom(new StcoAtomData(out, dataOffset));
		AtomContainer dinf = new AtomContainer(out, "dinf");
		dinf.addAtom(new DrefAtomData(out));
		AtomContainer minf = new AtomContainer(out, "minf");
		minf.addAtom(isVideo ? new VmhdAtomData(out) : new SmhdAtomData(out));
		minf.addAtom(new Hdlr2AtomData(out, isVideo));
		minf.addAtom(dinf);
		minf.addAtom(stbl);
		AtomContainer mdia = new AtomContainer(out, "mdia");
		mdia.addAtom(new MdhdAtomData(out, mediaDuration, isVideo));
		mdia.addAtom(new Hdlr1AtomData(out, isVideo));
		mdia.addAtom(minf);
		AtomContainer trak = new AtomContainer(out, "trak");
		trak.addAtom(new TkhdAtomData(out, width, height, duration, isVideo));
		// Only the video track gets an edts holding an elst for the whole duration.
		if (isVideo) {
			AtomContainer edts = new AtomContainer(out, "edts");
			edts.addAtom(new ElstAtomData(out, duration));
			trak.addAtom(edts);
		}
		trak.addAtom(mdia);
		return trak;
	}
}
