package com.ralvovex.codec.mjpeg;

import android.util.Log;

import com.ralvovex.codec.encoder.VideoEncoder;

import java.io.RandomAccessFile;
import java.util.Date;

/****************MVHD ATOM**********************/
//movie header (audios and videos)
public class MvhdAtomData extends AtomData {
    /**
     * These defaults are replaced by the encode-mode constructor.
     */
    public int timeScale = 1000;
    public int duration = 0;
    public boolean hasAudioTrack = false;

    //mvhd Atom Data
    public MvhdAtomData(RandomAccessFile src, int offset, int size) {
        file = src;
        fileOffset = offset;
        atomSize = size;
        encodeMode = false;
    }

    public MvhdAtomData(RandomAccessFile src, int duration, int timeScale, boolean hasAudioTrack) {
        file = src;
        atomSize = 0;
        this.duration = duration;
        this.timeScale = timeScale;
        this.hasAudioTrack = hasAudioTrack;
        typeArray = "mvhd".getBytes();
        encodeMode = true;
    }

    @Override
    public void decode() {
    }

    @Override
    public void encode() {
        try {
            fileOffset = (int) file.getFilePointer();
            //jump the header
            file.seek(fileOffset + 8);
            atomSize += 8;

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
            //[20]: timescale
            this.writeInt(timeScale, 4);
            //[24]: timescale*time
            this.writeInt(duration, 4);
            //[28]: preferred rate
            this.writeDec(1, 0, 4);
            //[32]: preferred volume
            this.writeDec(1, 0, 2);
            // The 10 reserved zero bytes follow the 2-byte 8.8 volume.
            this.write(new byte[10], 10);
            //[34]: 10 reserved bytes

            //new matrix
            this.writeDec(1, 0, 4);
            //[44]: array: 36 bytes for matrix
            this.writeDec(0, 0, 4);
            // Identity matrix rows a,b,u / c,d,v / x,y,w. The u, v and w cells are 2.30, so
            // writeDec(16384, 0, 4) = 0x40000000 is 1.0 in w.
            this.writeDec(0, 0, 4);

            this.writeDec(0, 0, 4);
            this.writeDec(1, 0, 4);
            this.writeDec(0, 0, 4);

            this.writeDec(0, 0, 4);
            this.writeDec(0, 0, 4);
            this.writeDec(16384, 0, 4);

            // Six zero words for the preview, poster, selection and current times. They bring the
            // atom to 108 bytes.
            this.writeInt(0, 4);
            //[80]: preview time
            this.writeInt(0, 4);
            //[84]: preview duration
            this.writeInt(0, 4);
            //[88]: poster time
            this.writeInt(0, 4);
            //[92]: selection time
            this.writeInt(0, 4);
            //[96]: selection duration
            this.writeInt(0, 4);
            //[100]: current time

            if (VideoEncoder.getInstance().save_audio) {
                // The next track ID follows VideoEncoder.save_audio, not hasAudioTrack. It is 3
                // when an audio track takes ID 2, otherwise 2.
                this.writeInt(3, 4);
            } else {
                this.writeInt(2, 4);
            }
            //[104]: next track Id
            //write the size of the atom to the file and the type
            finishAtom();

        } catch (Exception e) {
            Log.i("vid", "MvhdAtomData exception");
        }
    }
}
