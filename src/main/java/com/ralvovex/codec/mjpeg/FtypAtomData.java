/*
 * Writes a fixed ftyp atom: it skips the header, writes major brand qt, a four-byte version, one
 * compatible brand qt and twelve zero bytes, then finishAtom writes the header.
 */
package com.ralvovex.codec.mjpeg;

import android.util.Log;

import java.io.RandomAccessFile;

public class FtypAtomData extends AtomData {
    public FtypAtomData(RandomAccessFile src, int offset, int size) {
        file = src;
        fileOffset = offset;
        atomSize = size;
        encodeMode = false;
    }


    public FtypAtomData(RandomAccessFile src) {
        file = src;
        atomSize = 0;
        typeArray = "ftyp".getBytes();
    }

    public void decode() {

    }

    public void encode() {
        try {
            fileOffset = (int) file.getFilePointer();
            //jump the header
            file.seek(fileOffset + 8);
            atomSize += 8;

            // writeString pads to four bytes, but "qt  " already fills the field; the atom totals
            // 8 + 4 + 4 + 4 + 12 = 32 bytes.
            this.writeString("qt  ", 4);
            //[8]: major brand
            this.write(new byte[]{0x20, 5, 3, 0}, 4);
            //[12]: QuickTime specification version
            this.writeString("qt  ", 4);
            //[16]: compatible brand
            this.writeInt(0, 4);
            this.writeInt(0, 4);
            this.writeInt(0, 4);
            //[20]: zero padding

            finishAtom();
        } catch (Exception e) {
            Log.i("vid", "FTYP exception");
        }
    }
}
