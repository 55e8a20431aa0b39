package com.ralvovex.codec.mjpeg;

import android.util.Log;

import java.io.RandomAccessFile;

/**
 * Chunk offset table with exactly one chunk, 20 bytes long.
 */
public class StcoAtomData extends AtomData {
    /**
     * Absolute file position of the only chunk, limited to 32 bits.
     */
    public int dataOffset;

    public StcoAtomData(RandomAccessFile src, int offset, int size) {
        file = src;
        fileOffset = offset;
        atomSize = size;
        encodeMode = false;
    }

    public StcoAtomData(RandomAccessFile src, int dataOffset) {
        file = src;
        atomSize = 0;
        this.dataOffset = dataOffset;
        typeArray = "stco".getBytes();
    }

    public void decode() {
        // Skips 8 header, 4 version/flags and 4 entry count, so only the first offset is read.
        int pos = fileOffset;
        byte[] buffer = new byte[4];
        try {
            //1. CHUNK OFFSET
            //file iter
            pos += 16;
            file.seek(pos);
            //read the next 4 bytes
            file.read(buffer, 0, 4);
            dataOffset = (int) Utils.getUInt(buffer);


        } catch (Exception e) {
            Log.i("vid", "Exception: " + e);
        }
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
            //[17]: offset
            this.writeInt(dataOffset, 4);

            //write the size of the atom to the file and the type
            finishAtom();
        } catch (Exception e) {
            Log.i("vid", "StcoAtomData exception");
        }
    }
}
