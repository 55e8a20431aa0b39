/*
 * Builds and parses the sample size table atom of a movie track. The first constructor points at
 * an existing atom, and decode fills samplesSize from it. The second prepares a new atom:
 * addSampleSize is called once per video sample, then encode writes the table at the current file
 * position. Audio tracks store no table, only a count with one fixed size.
 */
package com.ralvovex.codec.mjpeg;

import android.util.Log;

import java.io.RandomAccessFile;
import java.util.LinkedList;

public class StszAtomData extends AtomData
{
    public LinkedList<Integer> samplesSize = new LinkedList<Integer>();

    private int audioSamplesNumber;
    private boolean isVideo;

    public StszAtomData(RandomAccessFile file, int fileOffset, int atomSize)
    {
        this.file = file;
        this.fileOffset = fileOffset;
        this.atomSize = atomSize;

        encodeMode = false;
    }

    public StszAtomData(RandomAccessFile file, int audioSamplesNumber, boolean isVideo)
    {
        this.file = file;
        this.atomSize = 0;
        this.typeArray = "stsz".getBytes();
        this.audioSamplesNumber = audioSamplesNumber;
        this.isVideo = isVideo;

        encodeMode = true;
    }

    @Override
    public void decode() {
        int samplesSizeCount;
        int ofs = fileOffset;
        byte[] tempArray = new byte[4];

        try
        {
            // skip header, version/flags and the fixed sample size to reach the sample count
            ofs += 16;
            file.seek(ofs);
            file.read(tempArray,0,4);
            samplesSizeCount = (int) Utils.getUInt(tempArray);

            // Reads the entries in file order straight after the count. On a read error the
            // exception is logged and samplesSize keeps the entries read so far.
            for(int i=0; i<samplesSizeCount; i++)
            {
                file.read(tempArray,0,4);
                int value = (int) Utils.getUInt(tempArray);
                samplesSize.add(value);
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

            // Video writes size 0 and then one entry per sample, so sizes 100 and 200 give 0, 2,
            // 100, 200. Audio writes no table at all.
            if (isVideo)
            {
                // sample size 0, followed by a table of per-sample sizes
                writeInt(0, 4);
                writeInt(samplesSize.size(), 4);
                for (int i = 0; i < samplesSize.size(); i++)
                {
                    writeInt(samplesSize.get(i), 4);
                }

            }
            else
            {
                //set fixed sample size
                writeInt(1, 4);
                writeInt(audioSamplesNumber, 4);
            }

            finishAtom();
        }
        catch(Exception ex)
        {
            Log.i("vid", "StszAtomData exception");
            return;
        }
    }

    /**
     * Sizes are written in call order, so call this once per sample in the order the samples are
     * stored.
     */
    public void addSampleSize(int size)
    {
        samplesSize.add(size);
    }

}
