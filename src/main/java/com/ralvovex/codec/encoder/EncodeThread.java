/*
 * Compresses one bitmap to JPEG at the shared encoder's video_quality on a high-priority thread,
 * appends the bytes to the encoder's mdat data, then records their length as the next stsz entry;
 * a failed write skips the size entry.
 */
package com.ralvovex.codec.encoder;

import android.graphics.Bitmap;
import android.os.Process;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class EncodeThread extends Thread {
	
	VideoEncoder enc;
	Bitmap imageBitmap;
	
	public EncodeThread(Bitmap imageBitmap){
		this.imageBitmap = imageBitmap;
		enc = VideoEncoder.getInstance();
	}
	
	@Override
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		imageBitmap.compress(Bitmap.CompressFormat.JPEG, enc.video_quality, baos);
		try {
			byte[] imageb = baos.toByteArray();
			int sizeframe = imageb.length;
			enc.mdatAtomData.write(imageb, sizeframe);
			enc.stszAtomData.addSampleSize(sizeframe);
		} catch (IOException e) {
			Log.i("vid","Exception EncodeThread: " + e);
			
		}
	}
	
	
}
