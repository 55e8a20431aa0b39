package com.ralvovex.codec.mjpeg;

import java.io.IOException;
import java.io.RandomAccessFile;

//MAUD DATA ATOM
public class MaudAtomData extends AtomData {
    /**
     * encode writes only the header, at fileOffset, using atomSize as it stands. The caller must
     * set the offset and count header and body.
     */
    public MaudAtomData(RandomAccessFile src, int offset, int size) {
        file = src;
        fileOffset = offset;
        atomSize = size;
        encodeMode = false;
    }

    public MaudAtomData(RandomAccessFile src) {
        file = src;
        atomSize = 0;
        typeArray = "maud".getBytes();
        encodeMode = true;
    }

    protected void decode() {
    }

    @Override
    public void encode() {
        try {
            //write the size of the atom to the file and the type
            finishAtom();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //get the data offset
    public int getDataOffset() {
        // The body starts right after the 8-byte header.
        return fileOffset + 8;
    }

    //get the data zise
    public int getDataSize() {
        // Body length without the header.
        return atomSize - 8;
    }
}
