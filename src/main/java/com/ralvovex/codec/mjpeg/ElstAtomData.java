package com.ralvovex.codec.mjpeg;

import android.util.Log;

import java.io.RandomAccessFile;

//Edit List Atom Data
public class ElstAtomData extends AtomData {
    int duration;

    //elst Atom Data
    public ElstAtomData(RandomAccessFile src, int offset, int size) {
        file = src;
        fileOffset = offset;
        atomSize = size;
        encodeMode = false;
    }

    public ElstAtomData(RandomAccessFile src, int duration) {
        file = src;
        atomSize = 0;
        this.duration = duration;
        typeArray = "elst".getBytes();
    }

    @Override
    public void decode() {
    }

    /**
     * A single edit covering duration from media time 0 at rate 1.0, which is 00 01 00 00 in
     * 16.16. The atom is 8 + 4 + 4 + 4 + 4 + 4 = 28 bytes.
     */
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
            this.writeInt(duration, 4);
            //[17]: duration of the track
            this.writeInt(0, 4);
            //[21]: time offset
            this.writeDec(1, 0, 4);
            //[25]: double: Rate at which to playfile
            //write the size of the atom to the file and the type
            finishAtom();
        } catch (Exception e) {
            Log.i("vid", "ElstAtomData exception");
        }
    }
}
