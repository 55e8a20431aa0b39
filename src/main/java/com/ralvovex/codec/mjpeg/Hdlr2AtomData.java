package com.ralvovex.codec.mjpeg;

import android.util.Log;

import java.io.RandomAccessFile;

/**
 * Data handler: component type "dhlr" with subtype "alis".
 */
public class Hdlr2AtomData extends AtomData {
    private boolean isVideo;

    //hdlr Atom Data
    public Hdlr2AtomData(RandomAccessFile src, int offset, int size) {
        file = src;
        fileOffset = offset;
        atomSize = size;
        encodeMode = false;
    }

    public Hdlr2AtomData(RandomAccessFile src, boolean _isVideo) {
        file = src;
        atomSize = 0;
        typeArray = "hdlr".getBytes();
        this.isVideo = _isVideo;
    }

    @Override
    public void decode() {
    }

    /**
     * Both branches write identical bytes, so isVideo does not change the output. The last zero
     * byte is an empty counted name, and the atom is 33 bytes.
     */
    public void encode() {
        try {
            fileOffset = (int) file.getFilePointer();
            //jump the header
            file.seek(fileOffset + 8);
            atomSize += 8;

            // Version and flags are zero.
            this.writeByte(0);
            this.writeByte(0);
            this.writeByte(0);
            this.writeByte(0);
            //[8]:version
            this.writeString("dhlr", 4);
            //[12]: type
            if (isVideo) {
                //video
                this.writeString("alis", 4);
                //[16]:  component subtype
                this.writeInt(0, 4);
                //[20]: component manufacturer
                this.writeInt(0x10000001, 4);
                //[24]:flags
                this.writeInt(0x1002E, 4);
                //[28]:flags for component mask
                this.writeByte(0);
                //[32]: track name
            } else {
                //audio
                this.writeString("alis", 4);
                //[16]:  component subtype
                this.writeInt(0, 4);
                //[20]: component manufacturer
                this.writeInt(0x10000001, 4);
                //[24]:flags
                this.writeInt(0x1002E, 4);
                //[28]:flags for component mask
                this.writeByte(0);
                //[32]: track name
            }

            //write the size of the atom to the file and the type
            finishAtom();
        } catch (Exception e) {
            Log.i("vid", "Hdlr2AtomData exception");
        }
    }
}
