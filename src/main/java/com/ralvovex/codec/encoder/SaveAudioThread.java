/*
 * Captures mono 16-bit PCM from the microphone into sample.pcm under the default storage while
 * isRecording stays true, reshaping each buffer to match the encoder's recording speed. It also
 * keeps the shared encoder's audioOffset set to how far the wall clock runs ahead of the audio
 * captured so far. Another thread ends the loop by clearing isRecording, after which the recorder
 * is stopped and the file closed. With save_audio off, only audioInitTime is set. A recording
 * error releases the recorder and posts HANDLER_AUDIO_ERROR to the handler.
 */
package com.ralvovex.codec.encoder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.ralvovex.managers.MediaManager;
import com.ralvovex.videocamillusion.VideoillusionActivity;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SaveAudioThread extends Thread {
	/**
	 * Volatile, so a false written by another thread is seen by the capture loop.
	 */
	public volatile boolean isRecording = false;
	/**
	 * Stays 0 until the first buffer has been read.
	 */
	public long audioInitTime = 0l;
	public AudioRecord audioRecord;
	long savedSamples = 0;
	Handler mHandler;

    public SaveAudioThread(Handler layerHandler) {
		mHandler = layerHandler;
	}

	@SuppressWarnings("static-access")
    @Override
    public void run() {
    	VideoEncoder enc = VideoEncoder.getInstance();
		
		audioInitTime = 0l;
		isRecording = true;
		savedSamples = 0l;
		
		
        if (enc.save_audio) {
            int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
            int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
                    
            File file = new File(MediaManager.getDefaultStorage() + "/sample.pcm");
    		
    		// Old data is removed so each recording starts with an empty file.
    		if (file.exists()) file.delete();
    		try {
    	        file.createNewFile();
            } catch (IOException e) {
                // Thrown before the try below, so this ends the thread without the
                // HANDLER_AUDIO_ERROR message.
                throw new IllegalStateException("Failed to create " + file.toString());
    		}
            
    		OutputStream os = null;
    		try {
    			os = new FileOutputStream(file);
                BufferedOutputStream bos = new BufferedOutputStream(os);
                DataOutputStream dos = new DataOutputStream(bos);
                
        		// Create a new AudioRecord object to record the audio.
    			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

                int bufferSize = 2 * AudioRecord.getMinBufferSize(enc.audio_freq, 
                        channelConfiguration, audioEncoding);
                
                // getMinBufferSize returns a negative error code for unsupported settings; the
                // fallback is a quarter second of 16-bit samples, 22050 bytes at 44100 Hz.
                if (bufferSize <= 0) {
                	bufferSize = (enc.audio_freq >> 2) << 1;
                }
                
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, enc.audio_freq, 
                    channelConfiguration, audioEncoding, bufferSize);
                      	
            	// 16-bit PCM: every sample takes two bytes
            	byte[] buffer = new byte[2*bufferSize];
            	// Twice the read buffer, which is enough for the very slow case because it doubles
            	// every sample.
            	byte[] audioData = new byte[2*2*bufferSize];
                
                long audioTime;
                audioRecord.startRecording();
                boolean firstTime = true;
                // Read once, so a speed change during recording has no effect on this run.
                int speedRecording = VideoEncoder.getInstance().recordingSpeed;
                while (isRecording) {
                	int bufferReadResult = audioRecord.read(buffer, 0, buffer.length);
                	if (firstTime) {
                		long currentTime = System.currentTimeMillis();
                		firstTime = false;
                		// Moves the start back by the length of the first buffer. With 2-byte
                		// samples, bytes times 500 over the rate gives milliseconds, so 8820 bytes
                		// at 44100 Hz moves it 100 ms earlier.
                		audioInitTime = currentTime - (bufferReadResult * 500 / enc.audio_freq);
                	}
                	
                	if (speedRecording == VideoillusionActivity.SPEED_NORMAL) {
                        dos.write(buffer, 0, bufferReadResult);
                	} else if(speedRecording == VideoillusionActivity.SPEED_VERY_FAST) {
                		// keep every second sample
                		int nSample = bufferReadResult / 4;
                		// Each 4-byte pair of samples yields its first sample, so 4000 bytes read
                		// give 2000 bytes written.
                		int iSrc = 0;
                		int iDst = 0;
                		for (int i = 0; i < nSample; i++) {
                			iSrc = i*4;
                			
                			audioData[iDst] = buffer[iSrc];
                			iDst++;
                			audioData[iDst] = buffer[iSrc + 1];
                			iDst++;
                			
                        }
                		dos.write(audioData, 0, iDst);

                	} else if(speedRecording == VideoillusionActivity.SPEED_FAST) {
                		// keep three samples out of four
                		int nSample = (bufferReadResult * 3) >> 3;
                		int iSrc = 0;
                		int iDst = 0;
                		for (int i = 0; i < nSample; i++) {
                			// nSample is three quarters of the samples read, and floor(4i/3) picks
                			// samples 0, 1, 2, 4, 5, 6, 8, dropping every fourth one.
                			iSrc = ((4*i)/3)*2;
                			
                			audioData[iDst] = buffer[iSrc];
                			iDst++;
                			audioData[iDst] = buffer[iSrc + 1];
                			iDst++;	
                        }
                		dos.write(audioData, 0, iDst);
                        
                	} else if(speedRecording == VideoillusionActivity.SPEED_VERY_SLOW) {
                		// write every sample twice
                		int nSample = bufferReadResult / 2;
                		int iSrc = 0;
                		int iDst = 0;
                		for (int i = 0; i < nSample; i++) {
                			iSrc = 2*i;
                			audioData[iDst] = buffer[iSrc];
                			iDst++;
                			audioData[iDst] = buffer[iSrc + 1];
                			iDst++;
                			audioData[iDst] = buffer[iSrc];
                			iDst++;
                			audioData[iDst] = buffer[iSrc + 1];
                			iDst++;                      
                        }
                		dos.write(audioData, 0, iDst);
                        
                	} else if(speedRecording == VideoillusionActivity.SPEED_SLOW) {
                		float fFactor = 1.25f;
                		
                		int nSample = (int)(bufferReadResult * fFactor) / 2;
                		int iSrc = 0;
                		int iDst = 0;
                		for (int i = 0; i < nSample; i++) {
                			// Stretches by 1.25: floor(i/1.25) maps outputs 0 to 4 onto samples 0,
                			// 0, 1, 2, 3, so every four samples read become five written.
                			iSrc = (int)(((float)i)/fFactor)*2;
                			  
                			audioData[iDst] = buffer[iSrc];
                			iDst++;
                			audioData[iDst] = buffer[iSrc + 1];
                			iDst++;  
                      
                        }
                		dos.write(audioData, 0, iDst);
                        
                	}
                   
                    // Counts bytes read before any speed change, so the timing below follows
                    // capture time rather than the length written.
                    savedSamples += bufferReadResult;
                    
                    // audioTime is the start plus the captured duration: 88200 bytes at 44100 Hz
                    // is 1000 ms after audioInitTime.
                    audioTime = audioInitTime + ((savedSamples*500l)/enc.audio_freq);      
                    enc.audioOffset = System.currentTimeMillis() - audioTime;
                }
                
                audioRecord.stop();
                audioRecord.release();
                dos.close();
                
    		} catch(Exception e){
    			Log.i("vid", "Recording Failed " + e);
    			// the microphone and the file are let go
    			if (audioRecord != null) audioRecord.release();
    			try {
    				if (os != null) os.close();
    			} catch (IOException e2) {
    			}
    			
    			Message msg = new Message();
    			msg.setTarget(mHandler);
    			msg.what = VideoillusionActivity.HANDLER_AUDIO_ERROR;
    			msg.sendToTarget();	
    		}
        } else {
        	// Without audio recording, the start time is simply the moment the thread runs.
        	audioInitTime = System.currentTimeMillis();
        }            
        
    }
    
}
