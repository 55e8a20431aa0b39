package com.ralvovex.codec.mjpeg;

import android.util.Log;

import java.io.RandomAccessFile;
import java.util.Date;

/**
 * Track header atom. decode reads nothing, so a decoded instance keeps timeScale 1000, duration 0
 * and zero width and height.
 */
public class TkhdAtomData extends AtomData
{
    public int timeScale = 1000;
    public int duration = 0;
    public int width;
    public int height;

    private boolean isVideo;

    public TkhdAtomData(RandomAccessFile file, int fileOffset, int atomSize)
    {
        this.file = file;
        this.fileOffset = fileOffset;
        this.atomSize = atomSize;

        encodeMode = false;
    }

    /**
     * Encoding constructor. duration must already be in the movie timescale, and width and height
     * apply only to video.
     */
    public TkhdAtomData(RandomAccessFile file, int width, int height, int duration, boolean isVideo)
    {
        this.file = file;
        this.width = width;
        this.height = height;
        this.duration = duration;
        this.atomSize = 0;
        this.typeArray = "tkhd".getBytes();

        encodeMode = true;
        this.isVideo = isVideo;
    }

    @Override
    public void decode() {
    }

    @Override
    public void encode() {
        try
        {
            // The atom starts at the current file position, so the file must be positioned first.
            // 8 bytes are left for size and type.
            fileOffset = (int)file.getFilePointer();
            file.seek(fileOffset + 8);

            atomSize += 8;

            writeByte(0); // 0 = default version
            writeByte(0); // 00 00 0F = track enabled
            writeByte(0);
            writeByte(0x0F); // track enabled, track in movie, track in preview, track as poster

            Date d = new Date();
            writeInt((int)(d.getTime() / 1000 + SECONDS_1904_TO_1970), 4);  // creation time
            writeInt((int)(d.getTime() / 1000 + SECONDS_1904_TO_1970), 4);  // modification time

            // Both branches write the same field layout, and only track ID, volume and picture
            // size differ.
            if(isVideo)
            {
                // Video is track 1 and audio is track 2, and the two IDs must differ within one
                // movie.
                writeInt(1, 4);         // this track ID
                writeInt(0, 4);         // not used
                writeInt(duration, 4);  // duration in timescale units, timescale field is defined in 'mvhd'
                writeInt(0, 8);         // not used
                writeInt(0, 2);         // layer
                writeInt(0, 2);         // not used, alternate group
                writeDec(0, 0, 2);      // set volume, 0 = video
                writeInt(0, 2);         // not used
                writeDec(1, 0, 4);      // transformation matrix
                writeDec(0, 0, 4);      //
                writeDec(0, 0, 4);      //
                writeDec(0, 0, 4);      //
                writeDec(1, 0, 4);      //
                writeDec(0, 0, 4);      //
                writeDec(0, 0, 4);      //
                writeDec(0, 0, 4);      //
                writeDec(0x4000, 0, 4); //

                writeDec(width, 0, 4);  // picture width
                writeDec(height, 0, 4);  // picture height
            }
            else
            {
                writeInt(2, 4);         // this track ID
                writeInt(0, 4);         // not used
                writeInt(duration, 4);  // duration in timescale units, timescale field is defined in 'mvhd'
                writeInt(0, 8);         // not used
                writeInt(0, 2);         // layer
                writeInt(0, 2);         // not used, alternate group
                writeDec(1, 0, 2);      // set volume, 1 = audio
                writeInt(0, 2);         // not used
                writeDec(1, 0, 4);      // transformation matrix
                writeDec(0, 0, 4);      //
                writeDec(0, 0, 4);      //
                writeDec(0, 0, 4);      //
                writeDec(1, 0, 4);      //
                writeDec(0, 0, 4);      //
                writeDec(0, 0, 4);      //
                writeDec(0, 0, 4);      //
                writeDec(0x4000, 0, 4); //
                writeDec(0, 0, 4);      // width - 0 for audio
                writeDec(0, 0, 4);      // height - 0 for audio
            }

            finishAtom();
        }
        catch(Exception ex)
        {
            Log.i("vid", "MvhdAtomData exception");
            return;
        }
    }

}
