/*
 * Writes the video media header atom: 8 header bytes, version 0 with flags set to 1, then four
 * 2-byte fields. decode does nothing, so a parsed atom carries only its offset and size.
 */
package com.ralvovex.codec.mjpeg;

import android.util.Log;

import java.io.RandomAccessFile;

public class VmhdAtomData extends AtomData
{

    public VmhdAtomData(RandomAccessFile file, int fileOffset, int atomSize)
    {
        this.file = file;
        this.fileOffset = fileOffset;
        this.atomSize = atomSize;

        encodeMode = false;
    }

    public VmhdAtomData(RandomAccessFile file)
    {
        this.file = file;
        this.atomSize = 0;
        this.typeArray = "vmhd".getBytes();

    }

    @Override
    public void decode() {
    }

    @Override
    public void encode() {
        try
        {
            // Starts at the current file position and steps past the 8-byte size and type header,
            // counting those bytes in atomSize before the body is written.
            fileOffset = (int)file.getFilePointer();
            file.seek(fileOffset + 8);

            atomSize += 8;

            writeByte(0); // 0 = default version
            writeByte(0); // flags
            writeByte(0);
            writeByte(1); // default

            writeInt(0x40, 2);
            writeInt(0x8000, 2);
            writeInt(0x8000, 2);
            writeInt(0x8000, 2);

            finishAtom();
        }
        catch(Exception ex)
        {
            Log.i("vid", "vmhdAtomData exception");
            return;
        }
    }

}
