package com.ralvovex.codec.mjpeg;

import android.util.Log;

import com.ralvovex.codec.encoder.VideoEncoder;

import java.io.RandomAccessFile;

/****************STSD ATOM DATA ATOM**********************/
public class StsdAtomData extends AtomData {
    public int width;
    public int height;
    boolean isVideo;

    public StsdAtomData(RandomAccessFile src, int offset, int size) {
        file = src;
        fileOffset = offset;
        atomSize = size;
        encodeMode = false;
    }


    public StsdAtomData(RandomAccessFile src, int width, int height, boolean isVideo) {
        file = src;
        this.width = width;
        this.height = height;
        atomSize = 0;
        this.isVideo = isVideo;
        typeArray = "stsd".getBytes();
        encodeMode = true;
    }

    /**
     * In the video layout the width sits 48 bytes in. Height follows at 50.
     */
    public void decode() {
        int pos = fileOffset;
        byte[] buffer = new byte[2];
        try {
            //1. WIDTH
            //file iter
            pos += 48;
            file.seek(pos);
            //read the next 2 bytes
            file.read(buffer, 0, 2);
            width = Utils.getUShort(buffer);
            //2. 	HEIGTH
            file.read(buffer, 0, 2);
            height = Utils.getUShort(buffer);

        } catch (Exception e) {
            Log.i("vid", "Exception: " + e);
        }
    }

    @Override
    public void encode() {
        try {
            fileOffset = (int) file.getFilePointer();
            //jump the header
            file.seek(fileOffset + 8);
            atomSize += 8;

            // The video description size of 102 counts every field from the size word through the
            // color table ID (86 bytes) plus the 16-byte extension below. The atom is 8 + 8 + 102
            // = 118 bytes.
            if (isVideo) {
                this.writeByte(0);
                this.writeByte(0);
                this.writeByte(0);
                this.writeByte(0);
                //[8]: version and flags
                //[9]: number of entries: 1 for videos and sound
                this.writeInt(1, 4);
                //[13]: descriprion size
                this.writeInt(102, 4);
                //[17]: MJPEG description
                this.writeString("jpeg", 4);
                //[21]: video format
                this.write(new byte[6], 6);
                //[25]: reserved bytes
                this.writeInt(1, 2);
                //[31]: index
                this.writeInt(1, 2);
                //[33]: version
                this.writeInt(1, 2);
                //[35]: revision level
                this.writeString("mobi", 4);
                //[37]: developer id
                this.writeInt(0, 4);
                //[41]: temporal quality
                this.writeInt(512, 4);
                //[45]: spatial quality
                this.writeInt(width, 2);
                //[49]: widht
                this.writeInt(height, 2);
                //[51]: height
                this.writeDec(72, 0, 4);
                //[53]: horizontal resolution
                this.writeDec(72, 0, 4);
                //[57]: vertical resolution
                this.writeInt(0, 4);
                //[61]: data size, always 0
                this.writeInt(1, 2);
                //[65]: sequence count: 1 per file
                this.writePString("Photo - JPEG", 32);
                //[67]: name of compressor (32 bytes)
                this.writeInt(24, 2);
                //[99]: depth
                this.writeInt(-1, 2);
                //[101]: color model index
                byte[] temp = new byte[16];
                // A 12-byte sub-atom "gama" (size, type, 4-byte value) followed by 4 zero bytes,
                // making the 16 counted in the description size.
                temp[3] = 12;
                temp[4] = 'g';
                temp[5] = 'a'; /* 6 bytes data  -  uGamma*/
                temp[6] = 'm';
                temp[7] = 'a';
                temp[9] = 2;
                temp[10] = -128;
                this.write(temp, temp.length);
            } else {

                // The description size of 36 matches the fields written below. The sample rate
                // goes in as 16.16, so only rates up to 65535 fit. The atom is 52 bytes.
                this.writeByte(0);
                this.writeByte(0);
                this.writeByte(0);
                this.writeByte(0);
                //[8]: version and flags
                this.writeInt(1, 4);
                //[12]: Number of entries
                this.writeInt(36, 4);
                //[16]: descriprion size
                this.writeString("sowt", 4);
                //[20]: audio format
                this.write(new byte[6], 6);
                //[24]: reserved bytes
                this.writeInt(1, 2);
                //[30]: index
                this.writeInt(0, 2);
                //[32]: version
                this.writeInt(0, 2);
                //[34]: revision level
                this.writeInt(0, 4);
                //[36]: developer id
                this.writeInt(1, 2);
                //[40]: number of audio channels
                this.writeInt(16, 2);
                //[42]: number of bits per channel
                this.writeInt(0, 2);
                //[44]: audio compression Id
                this.writeInt(0, 2);
                //[46]: audio packet size
                this.writeDec(VideoEncoder.getInstance().audio_freq, 0, 4);
                //[54]: sample rate frequency
            }
            // Runs for both branches and seeks to the end of the atom so the next sibling follows
            // it.
            finishAtom();
        } catch (Exception e) {
            Log.i("vid", "StsdAtomData exception");
        }
    }
}
