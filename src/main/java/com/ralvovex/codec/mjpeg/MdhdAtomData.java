package com.ralvovex.codec.mjpeg;

import android.util.Log;

import com.ralvovex.codec.encoder.VideoEncoder;

import java.io.RandomAccessFile;
import java.util.Date;

/****************MDHD ATOM**********************/
//media header (audios and videos)
public class MdhdAtomData extends AtomData {
    /**
     * Used only for video. Audio uses the encoder's audio frequency, so duration must be in the
     * units of whichever scale applies.
     */
    int timeScale = 1000;
    public int frequency;
    int duration;

    private boolean isVideo;

    //mdhd Atom Data
    public MdhdAtomData(RandomAccessFile src, int offset, int size) {
        file = src;
        fileOffset = offset;
        atomSize = size;
        encodeMode = false;
    }

    public MdhdAtomData(RandomAccessFile src, int duration, boolean _isVideo) {
        file = src;
        atomSize = 0;
        typeArray = "mdhd".getBytes();
        this.duration = duration;
        this.isVideo = _isVideo;
    }

    @Override
    public void decode() {
        // The timescale sits 20 bytes in: 8 header, 4 version/flags, 4 creation and 4
        // modification. It is stored in frequency.
        int pos = fileOffset;
        byte[] buffer = new byte[4];
        try {
            //1. TIMESCALE
            //file iter
            pos += 20;
            file.seek(pos);
            //read the next 4 bytes
            file.read(buffer, 0, 4);
            frequency = (int) Utils.getUInt(buffer);


        } catch (Exception e) {
            Log.i("vid", "Exception: " + e);
        }
    }

    public void encode() {
        try {
            fileOffset = (int) file.getFilePointer();
            //jump the header
            file.seek(fileOffset + 8);
            atomSize += 8;

            // Creation and modification times are seconds since 1904, kept in 32 bits.
            this.writeByte(0);
            this.writeByte(0);
            this.writeByte(0);
            this.writeByte(0);
            //[8]: version and flags

            //current time
            Date today = new Date();
            //[12]: creation time
            this.writeInt((int) (today.getTime() / 1000 + SECONDS_1904_TO_1970), 4);
            //[16]: modification time
            this.writeInt((int) (today.getTime() / 1000 + SECONDS_1904_TO_1970), 4);

            // For video, 1000 ticks per second means duration 5000 is 5 seconds. For audio the
            // scale is the sample rate, so duration counts samples. The atom is 32 bytes.
            if (isVideo) {
                //[20]: timescale
                this.writeInt(timeScale, 4);
                //[24]: timescale*time
                this.writeInt(duration, 4);
            } else {
                //[20]: timescale
                this.writeInt(VideoEncoder.getInstance().audio_freq, 4);

                //[24]: timescale*time
                this.writeInt(duration, 4);
            }
            //[28]: language to encode text strings
            this.writeInt(0, 2);
            //[30]: defines sample playback quality
            this.writeInt(0, 2);

            //write the size of the atom to the file and the type
            finishAtom();

        } catch (Exception e) {
            Log.i("vid", "MdhdAtomData exception");
        }
    }
}
