/*
 * Writes a dref atom by skipping the 8-byte header, writing version and flags, an entry count and
 * one alis entry, then letting finishAtom seek back and fill in the size and type.
 */
package com.ralvovex.codec.mjpeg;

import android.util.Log;

import java.io.RandomAccessFile;

public class DrefAtomData extends AtomData {
    public DrefAtomData(RandomAccessFile src, int offset, int size) {
        file = src;
        fileOffset = offset;
        atomSize = size;
        encodeMode = false;
    }


    public DrefAtomData(RandomAccessFile src) {
        file = src;
        atomSize = 0;
        typeArray = "dref".getBytes();
    }

    public void decode() {
    }

    public void encode() {
        try {
            // The current pointer becomes the header position that finishAtom later seeks back to.
            fileOffset = (int) file.getFilePointer();
            //jump the header
            file.seek(fileOffset + 8);
            atomSize += 8;

            this.writeByte(0);
            this.writeByte(0);
            this.writeByte(0);
            this.writeByte(0);
            // One entry of 12 bytes (size, type, version and flags), so the whole atom comes to 8
            // + 4 + 4 + 12 = 28 bytes.
            this.writeInt(1, 4);
            this.writeInt(12, 4);
            //[8]: size: 12
            this.writeString("alis", 4);
            //[12]: type: specifies reference type
            this.writeByte(0);
            this.writeByte(0);
            this.writeByte(0);
            this.writeByte(1);
            //[16]: version: 0
            //[13]: flags: self contained reference

            //write the size of the atom to the file and the type
            finishAtom();
        } catch (Exception e) {
            Log.i("vid", "DrefAtomData exception");
        }
    }
}
