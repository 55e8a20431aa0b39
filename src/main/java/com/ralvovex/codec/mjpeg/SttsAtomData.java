/*
 * Builds and parses the time-to-sample atom that holds each track sample's duration. Decoding
 * reads the entry table at a known offset into samplesTime. For writing, addSampleTime is called
 * once per video frame, and encode then writes one entry per frame at the current file position.
 * Audio gets one entry covering audioSamplesNumber samples.
 */
package com.ralvovex.codec.mjpeg;

import android.util.Log;

import java.io.RandomAccessFile;
import java.util.LinkedList;

public class SttsAtomData extends AtomData
{
    public LinkedList<Integer> samplesTime = new LinkedList<Integer>();
    public int totalTime = 0;

    private int audioSamplesNumber;
    private boolean isVideo;

    public SttsAtomData(RandomAccessFile file, int fileOffset, int atomSize)
    {
        this.file = file;
        this.fileOffset = fileOffset;
        this.atomSize = atomSize;

        encodeMode = false;
    }

    public SttsAtomData(RandomAccessFile file, int audioSamplesNumber, boolean isVideo)
    {

        this.file = file;
        this.atomSize = 0;
        this.typeArray = "stts".getBytes();
        this.audioSamplesNumber = audioSamplesNumber;

        encodeMode = true;
        this.isVideo = isVideo;
    }

    @Override
    public void decode() {
        int samplesTimeCount;
        int ofs = fileOffset;
        byte[] tempArray = new byte[4];

        try
        {
            // Skips the 8-byte header and the 4 bytes of version and flags to reach the entry
            // count.
            ofs += 12;
            file.seek(ofs);
            file.read(tempArray, 0, 4);
            samplesTimeCount = (int) Utils.getUInt(tempArray);

            for (int i = 0; i < samplesTimeCount; i++) {
                // skip the sample count, keep the sample duration
                file.read(tempArray, 0, 4);
                file.read(tempArray, 0, 4);
                int value = (int) Utils.getUInt(tempArray);
                samplesTime.add(value);
            }
        }
        catch(Exception ex)
        {
            Log.i("vid", "Exception: " + ex);
            return;
        }
    }

    @Override
    public void encode() {
        try
        {
            fileOffset = (int)file.getFilePointer();
            file.seek(fileOffset + 8);

            atomSize += 8;

            writeByte(0);
            writeByte(0);
            writeByte(0);
            writeByte(0);

            // Video writes the entry count, then a count of 1 and a duration for each sample.
            // Audio writes one entry of audioSamplesNumber samples, each lasting 1.
            if(isVideo)
            {
                //set time-to-sample
                writeInt(samplesTime.size(), 4);
                for (int i = 0; i < samplesTime.size(); i++) {
                    writeInt(1, 4);  // numbers or samples that have the same time, 1 for mjpeg video samples
                    writeInt(samplesTime.get(i), 4);
                }
            }
            else
            {
                //set fixed sample time
                writeInt(1, 4);
                writeInt(audioSamplesNumber,4);
                writeInt(1, 4);
            }

            finishAtom();
        }
        catch(Exception ex)
        {
            Log.i("vid", "SttsAtomData exception");
            return;
        }
    }

    /**
     * Each time is stored on the previous sample, and a 0 placeholder is appended for the new one.
     * Trace: calls with 40 then 33 give [0], then [33, 0], with totalTime 73. The first time
     * counts in totalTime but in no entry.
     */
    public void addSampleTime(int time)
    {
        if (samplesTime.size() > 0)
        {
            samplesTime.set(samplesTime.size() - 1, time);
        }
        samplesTime.add(0);
        totalTime += time;
    }

    // total duration, summed from the sample times if not yet known
    public int getDuration() {
        if (totalTime == 0) {
            int samples = samplesTime.size();
            for (int i = 0; i < samples; i++) {
                totalTime += samplesTime.get(i);
            }
        }
        return totalTime;
    }

    /**
     * After decoding this counts table entries, which equals the number of samples only when each
     * entry's count is 1. While encoding it includes the trailing placeholder.
     */
    public int getNumberOfSamples() {
        return samplesTime.size();
    }

}
