/*
 * Writes an smhd atom that holds only zero version and flags and a zero four-byte balance field,
 * after an 8-byte header that finishAtom fills in last.
 */
package com.ralvovex.codec.mjpeg;

import android.util.Log;

import java.io.RandomAccessFile;

public class SmhdAtomData extends AtomData {
    public SmhdAtomData(RandomAccessFile src, int offset, int size) {
        file = src;
        fileOffset = offset;
        atomSize = size;
        encodeMode = false;
    }


    public SmhdAtomData(RandomAccessFile src) {
        file = src;
        atomSize = 0;
        typeArray = "smhd".getBytes();
    }

    public void decode() {
    }

    @Override
    public void encode() {
        try {
            // The pointer here becomes fileOffset, so the caller must position the file where the
            // atom belongs; after finishAtom the pointer sits 8 + 4 + 4 = 16 bytes later.
            fileOffset = (int) file.getFilePointer();
            //jump the header
            file.seek(fileOffset + 8);
            atomSize += 8;

            this.writeByte(0);
            this.writeByte(0);
            this.writeByte(0);
            this.writeByte(0);
            //[8]: version and flags

            this.writeInt(0, 4);
            //[12]: progam balance

            //write the size of the atom to the file and the type
            finishAtom();
        } catch (Exception e) {
            Log.i("vid", "SmhdAtomData exception");
        }
    }
}
