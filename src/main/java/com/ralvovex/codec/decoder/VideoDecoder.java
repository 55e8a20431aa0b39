/*
 * Reads a movie file whose video samples are JPEG images. decode walks the file's atoms once to
 * collect frame durations, frame sizes, the data offset and the picture size; getFrame later seeks
 * to one frame's bytes and decodes them into a Bitmap. One shared instance holds the open file and
 * all parsed tables, so callers set the path with setVideoName, call decode, and need
 * STATE_DECODE_OK before asking for frames or times. Frame start times and file offsets are sums
 * over per-frame tables, with running totals cached every CACHE_FRAME_INTERVAL frames so one
 * lookup adds at most 99 entries.
 */
package com.ralvovex.codec.decoder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ralvovex.codec.mjpeg.MaudAtomData;
import com.ralvovex.codec.mjpeg.MdatAtomData;
import com.ralvovex.codec.mjpeg.MdhdAtomData;
import com.ralvovex.codec.mjpeg.StcoAtomData;
import com.ralvovex.codec.mjpeg.StsdAtomData;
import com.ralvovex.codec.mjpeg.StszAtomData;
import com.ralvovex.codec.mjpeg.SttsAtomData;
import com.ralvovex.codec.mjpeg.Utils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class VideoDecoder {

	public int videoWidth;
	public int videoHeight;
	public SttsAtomData sttsAtomData;
	private StszAtomData stszAtomData;
	private StcoAtomData stcoAtomData;
	byte[] imageJpg;
	
	private static VideoDecoder instance;

	public String uri = "";

	NumberFormat timeFormat = new DecimalFormat();
	
	private int JPG_SIZE = 0;
	
	public MaudAtomData maudAtomData;
	private MdatAtomData mdatAtomData;
	public int audioFreq;

	public int numberOfFrames;

	private RandomAccessFile file = null;
	
	public static final int CACHE_FRAME_INTERVAL = 100;
	/**
	 * Both stay null until the first lookup needs them, and decode clears them so a new file
	 * rebuilds them.
	 */
	public int[] cacheTime;
	public long[] cacheSize;
	
	public final static int STATE_NO_DECODED = 0;
	public final static int STATE_DECODE_OK = 1;
	public final static int STATE_DECODE_FAIL = 2;
	

	public int state = STATE_NO_DECODED;
	
	public boolean hasAudio = false;

	private VideoDecoder() {
		timeFormat.setMinimumIntegerDigits(2);
	}
	
	public static VideoDecoder getInstance() {
		if (instance == null) {
			instance = new VideoDecoder();
		}
		return instance;
	}

	public void decode() {
		
		hasAudio = false;
		
		cacheTime = null;
		cacheSize = null;
		
		numberOfFrames = 0;
		// a file without a sample description must not keep the last file's size
		videoWidth = 0;
		videoHeight = 0;
		try {
			// the last file's handle is closed before the next one opens
			if (file != null)
				file.close();
			file = new RandomAccessFile(uri, "r");
		
			int videoLength = (int) file.length();
			
			int index = 0;
			
			byte[] len4 = new byte[4];
			byte[] name4 = new byte[4];
			
			int nTracks = 0;
			
			while (videoLength > index) {

				file.read(len4, 0, 4);
				int len = (int) Utils.getUInt(len4);
				// A zero or negative length would never move index forward, so it ends the parse
				// as a failure.
				if (len <= 0) {
					state = STATE_DECODE_FAIL;
					return;
				}
	
				file.read(name4, 0, 4);
	
				String name = new String(name4);
							
				// Sample tables are read only from the first track; once a second trak header has
				// been counted, only the path down to its mdhd is followed, and that atom supplies
				// audioFreq.
				if (nTracks < 2) {
					if (name.equalsIgnoreCase("stts")) {
					
						sttsAtomData = new SttsAtomData(file, index, len);
						sttsAtomData.decode();
					
					} else if (name.equalsIgnoreCase("stsz")) {
					
						stszAtomData = new StszAtomData(file, index, len);
						stszAtomData.decode();
						numberOfFrames = stszAtomData.samplesSize.size();	
					
					} else if (name.equalsIgnoreCase("mdat")) {
					
						mdatAtomData = new MdatAtomData(file, index, len);
					
					} else if (name.equalsIgnoreCase("maud")) {
						
						maudAtomData = new MaudAtomData(file, index, len);
					
					} else if (name.equalsIgnoreCase("stco")) {
					
						stcoAtomData = new StcoAtomData(file, index, len);
						stcoAtomData.decode();
					
					} else if (name.equalsIgnoreCase("stsd")) {
					
						StsdAtomData stsdAtomData = new StsdAtomData(file, index, len);
						stsdAtomData.decode();
					
						videoWidth = stsdAtomData.width;
						videoHeight = stsdAtomData.height;
						
					} else if (name.equalsIgnoreCase("moov") || name.equalsIgnoreCase("trak")|| 
							name.equalsIgnoreCase("mdia")|| name.equalsIgnoreCase("edts")|| 
							name.equalsIgnoreCase("minf")|| name.equalsIgnoreCase("stbl") || 
							name.equalsIgnoreCase("dinf")) {
						// A container advances past its 8-byte header only, so the next read lands
						// on its first child instead of skipping the whole box.
						len= 8;
						if (name.equalsIgnoreCase("trak")) {
							nTracks++;
						}
					}
				} else {
					if (name.equalsIgnoreCase("moov") || name.equalsIgnoreCase("trak")|| 
							name.equalsIgnoreCase("mdia")) {
						len= 8;
					} else if(name.equalsIgnoreCase("mdhd")) {
						MdhdAtomData mdhdAtomData = new MdhdAtomData(file, index, len);
						mdhdAtomData.decode();
						audioFreq = mdhdAtomData.frequency;
					} 
													
				}
				index += len;
				file.seek(index);	
			}
			
			// nTracks is only counted while it is below 2, so this holds whenever a second trak
			// exists.
			if (nTracks == 2) {
				hasAudio = true;
			}
			
			// Without a picture size or any frame the file cannot be shown; on success the JPEG
			// buffer is dropped so getFrame sizes a new one for this file.
			if (videoWidth <= 0 || videoHeight <= 0 || numberOfFrames == 0) {
				state = STATE_DECODE_FAIL;
			} else {
				state = STATE_DECODE_OK;	
				JPG_SIZE = 0;
				imageJpg = null;
			}
			
			
		} catch (Exception e) { 
			
			state = STATE_DECODE_FAIL;
			return;
			
		} 	
	}

	public Bitmap getFrame(int frame) {
		int len = stszAtomData.samplesSize.get(frame).intValue();
		
		// The buffer only grows, with 20% headroom: a 10000-byte frame while JPG_SIZE is 0 gives a
		// 12000-byte array that later frames up to that size reuse.
		if (len > JPG_SIZE) { 
			JPG_SIZE = (len*120)/100;
			imageJpg = new byte[JPG_SIZE];
		}
		
		long pos = getFrameSize(frame);
		
		try {
			file.seek(pos);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		try {
			file.read(imageJpg, 0, len);
		} catch (IOException e) { 
			e.printStackTrace();
			Log.i("vid", "Exception loading frame");
		}
		
		// Only the len bytes of this frame are decoded; the rest of the buffer may still hold an
		// older, larger frame.
		return BitmapFactory.decodeByteArray(imageJpg, 0, len);
	}

	public int getVideoDataOffset() {
		return stcoAtomData.dataOffset;
	}

	public void setVideoName(String strFileName) {
		uri = strFileName;
		state = STATE_NO_DECODED;
	}

	/**
	 * Formats the stts total duration, treated as milliseconds, as minutes and seconds padded to
	 * two digits: 125000 gives 02:05.
	 */
	public String totalTimeString() {

		long currentTimeMs = sttsAtomData.getDuration();
		
		int nSeg = (int)((currentTimeMs/ 1000) % 60);
		int nMin = (int)((currentTimeMs / 1000) / 60);

		return  timeFormat.format(nMin) + ":" + timeFormat.format(nSeg);

	}

	public String playedTimeString(int frame) {

		int curTime = getFrameTime(frame);

		int nSeg = (curTime / 1000) % 60;
		int nMin = (curTime / 1000) / 60;

		return  timeFormat.format(nMin) + ":" + timeFormat.format(nSeg);
	}

	/**
	 * Returns a frame's start time as the sum of the durations of all earlier frames. For frame
	 * 250, cacheTime[2] holds the sum for frames 0 to 199 and the loop adds frames 200 to 249.
	 */
	public int getFrameTime(int frame) {
		
		if (cacheTime == null) {
			int time = 0;
			cacheTime = new int[(numberOfFrames/CACHE_FRAME_INTERVAL) +1];
			for (int i = 0; i < numberOfFrames; i++) {
				if ((i%CACHE_FRAME_INTERVAL) == 0) {
					cacheTime[i/CACHE_FRAME_INTERVAL] = time; 
				}
				time += sttsAtomData.samplesTime.get(i).intValue();
			}
		}
		
		int totalTime = 0;
		totalTime = cacheTime[frame/CACHE_FRAME_INTERVAL];
		if (frame < numberOfFrames) {
			int init = ((frame/CACHE_FRAME_INTERVAL)*CACHE_FRAME_INTERVAL);
			int fin = init + (frame%CACHE_FRAME_INTERVAL);
			for (int i = init; i < fin ; i++) {
				totalTime += sttsAtomData.samplesTime.get(i).intValue();
			}
		}
		return totalTime;
	}

	/**
	 * Same scheme as getFrameTime, but over stsz sizes and starting at the mdat data offset, so
	 * the result is the file position where the frame's JPEG bytes begin.
	 */
	public long getFrameSize(int frame) {
		
		if (cacheSize == null) {
			long size = mdatAtomData.getDataOffset();
			
			cacheSize = new long[(numberOfFrames/CACHE_FRAME_INTERVAL) +1];
			for (int i = 0; i < numberOfFrames; i++) {
				if ((i%CACHE_FRAME_INTERVAL) == 0) {
					cacheSize[i/CACHE_FRAME_INTERVAL] = size; 
				}
				size += stszAtomData.samplesSize.get(i).intValue();
			}
		}
		
		long totalSize = 0;
		totalSize = cacheSize[frame/CACHE_FRAME_INTERVAL];
		
		if (frame < numberOfFrames) {
			int init = ((frame/CACHE_FRAME_INTERVAL)*CACHE_FRAME_INTERVAL);
			int fin = init + (frame%CACHE_FRAME_INTERVAL);
			for (int i = init; i < fin ; i++) {
				totalSize += stszAtomData.samplesSize.get(i).intValue();
			}
		}
		return totalSize;
	}

}
