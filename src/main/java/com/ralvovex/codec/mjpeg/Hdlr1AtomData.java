package com.ralvovex.codec.mjpeg;

import android.util.Log;

import java.io.RandomAccessFile;

/**
 * Media handler: component type "mhlr" with subtype "vide" or "soun".
 */
public class Hdlr1AtomData extends AtomData {
    private boolean isVideo;

    //hdlr Atom Data
    public Hdlr1AtomData(RandomAccessFile src, int offset, int size) {
        file = src;
        fileOffset = offset;
        atomSize = size;
        encodeMode = false;
    }

    public Hdlr1AtomData(RandomAccessFile src, boolean _isVideo) {
        file = src;
        atomSize = 0;
        typeArray = "hdlr".getBytes();
        this.isVideo = _isVideo;
    }

    @Override
    public void decode() {
    }

    /**
     * Both branches write the same layout and differ only in the subtype and the last mask byte
     * (0x23 vs 0x21). The final zero byte is an empty counted name. The atom is 33 bytes.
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
            this.writeString("mhlr", 4);
            //[12]: type
            if (isVideo) {
                //video
                this.writeString("vide", 4);
                //[16]:  component subtype
                this.writeInt(0, 4);
                //[20]: component manufacturer
                this.writeInt(0, 4);
                //[24]:flags
                this.write(new byte[]{0, 1, 0, 0x23}, 4);
                //[28]:flags for component mask
                this.writeByte(0);
                //[32]: track name
            } else {
                //audio
                this.writeString("soun", 4);
                //[16]:  component subtype
                this.writeInt(0, 4);
                //[20]: component manufacturer
                this.writeInt(0, 4);
                //[24]:flags
                this.write(new byte[]{0, 1, 0, 0x21}, 4);
                //[28]:flags for component mask
                this.writeByte(0);
                //[32]: track name
            }

            //write the size of the atom to the file and the type
            finishAtom();
        } catch (Exception e) {
            Log.i("vid", "Hdlr1AtomData exception");
        }
    }
}
