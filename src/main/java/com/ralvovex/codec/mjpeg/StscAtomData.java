package com.ralvovex.codec.mjpeg;

import android.util.Log;

import java.io.RandomAccessFile;

/**
 * One sample-to-chunk entry puts all numberOfSamples into chunk 1 with description 1. This matches
 * the single offset in stco.
 */
public class StscAtomData extends AtomData {
    int numberOfSamples;

    public StscAtomData(RandomAccessFile src, int offset, int size) {
        file = src;
        fileOffset = offset;
        atomSize = size;
        encodeMode = false;
    }


    public StscAtomData(RandomAccessFile src, int numberOfSamples) {
        file = src;
        atomSize = 0;
        typeArray = "stsc".getBytes();
        this.numberOfSamples = numberOfSamples;
    }

    public void decode() {

    }

    @Override
    public void encode() {
        try {
            fileOffset = (int) file.getFilePointer();
            //jump the header
            file.seek(fileOffset + 8);
            atomSize += 8;

            this.writeByte(0);
            this.writeByte(0);
            this.writeByte(0);
            this.writeByte(0);
            //[9]: version and flags
            this.writeInt(1, 4);
            //[13]: number of entries: 1 for videos and sound
            //[17]: first chunk
            this.writeInt(1, 4);
            //[21]: samples per chunk
            this.writeInt(numberOfSamples, 4);
            //[25]: ID for each sample description
            this.writeInt(1, 4);
            //write the size of the atom to the file and the type
            finishAtom();
        } catch (Exception e) {
            Log.i("vid", "StscAtomData exception");
        }
    }
}
