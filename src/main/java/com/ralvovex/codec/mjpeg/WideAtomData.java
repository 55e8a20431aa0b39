/*
 * Writes an atom of type wide that consists of its 8-byte header alone, with no body. decode does
 * nothing.
 */
package com.ralvovex.codec.mjpeg;

import android.util.Log;

import java.io.RandomAccessFile;

public class WideAtomData extends AtomData
{

    public WideAtomData(RandomAccessFile file, int fileOffset, int atomSize)
    {
        this.file = file;
        this.fileOffset = fileOffset;
        this.atomSize = atomSize;

        encodeMode = false;
    }

    public WideAtomData(RandomAccessFile file)
    {
        this.file = file;
        this.atomSize = 0;
        this.typeArray = "wide".getBytes();

    }

    @Override
    public void decode() {
    }

    @Override
    public void encode() {
        try
        {
            // The 8 skipped bytes are the whole atom, so when it is built by the writing
            // constructor, atomSize is 8 when finishAtom runs.
            fileOffset = (int)file.getFilePointer();
            file.seek(fileOffset + 8);

            atomSize += 8;

            finishAtom();
        }
        catch(Exception ex)
        {
            Log.i("vid", "WideAtomData exception");
            return;
        }
    }

}
