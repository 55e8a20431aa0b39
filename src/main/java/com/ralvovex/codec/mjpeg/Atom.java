package com.ralvovex.codec.mjpeg;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Base for QuickTime atoms: a 4-byte big-endian size, a 4-byte type, then the body. Subclasses
 * skip 8 header bytes, write the body through these helpers so atomSize keeps count, then call
 * finishAtom to fill in the header.
 */
public abstract class Atom {
    //size of the atom
    protected int atomSize;
    //offset of the atom
    protected int fileOffset;
    //file where is being stored
    protected RandomAccessFile file;
    //is in encode mode
    protected boolean encodeMode;
    byte[] sizeArray = new byte[4];
    byte[] typeArray = new byte[4];
    // header dates count seconds from 1904-01-01, this many before 1970-01-01
    protected static final long SECONDS_1904_TO_1970 = 2082844800L;

    /**
     * write a int as a byte to the file
     *
     * @param data
     * @throws IOException
     */
    public void writeByte(int data) throws IOException {
        // Every helper adds to atomSize, so anything written straight to file is not counted in
        // the size finishAtom records.
        atomSize++;
        //write the byte
        file.write((byte) data);
    }

    /**
     * write a int data to the file (big endian)
     *
     * @param data
     * @param size
     * @throws IOException
     */
    public void writeInt(int data, int size) throws IOException {
        byte[] buffer = new byte[size];
        //parse it to bytes
        for (int i = 0; i < size; i++) {
            // Big-endian, so the lowest byte goes last. For example, writeInt(0x1002E, 4) gives 00
            // 01 00 2E. With size 2 only the low 16 bits are kept, so writeInt(-1, 2) gives FF FF.
            buffer[size - i - 1] = (byte) ((data >> (i * 8)) & 0x00ff);
        }
        atomSize += size;
        //write the byte
        file.write(buffer);
    }

    /**
     * write byte data to the file
     *
     * @param data
     * @param size
     * @throws IOException
     */
    public void write(byte[] data, int size) throws IOException {
        atomSize += size;
        //write the byte
        file.write(data, 0, size);
    }

    /**
     * write byte data to the file
     *
     * @param data
     * @param offset
     * @param size
     * @throws IOException
     */
    public void write(byte[] data, int offset, int size) throws IOException {
        atomSize += size;
        //write the byte
        file.write(data, offset, size);
    }

    //write a fixed-point number to the file
    public void writeDec(int num, int dec, int size) throws IOException {
        // The integer part fills the high half and the fraction the low half. writeDec(1, 0, 4)
        // gives 00 01 00 00 (16.16), and writeDec(1, 0, 2) gives 01 00 (8.8).
        writeInt(num, size / 2);
        writeInt(dec, size / 2);

    }

    /**
     * write a string to the file, padded with zeros up to length
     *
     * @param string
     * @param length
     * @throws Exception
     */
    public void writeString(String string, int length) throws Exception {
        // Each char keeps only its low byte. A string longer than length throws
        // ArrayIndexOutOfBoundsException before anything is written.
        byte[] buffer = new byte[length];
        int i;
        for (i = 0; i < string.length(); i++) {
            buffer[i] = (byte) string.charAt(i);
        }
        //put 0 the remaining
        for (i = string.length(); i < length; i++) {
            buffer[i] = 0;
        }
        atomSize += length;
        //write the string
        file.write(buffer);
    }

    /**
     * write a string as type Pstring to the file
     *
     * @param string
     * @param length
     * @throws IOException
     */
    public void writePString(String string, int length) throws IOException {
        // Counted string: one length byte, the characters, then zeros so the field is exactly
        // length bytes. For example, "Photo - JPEG" in 32 gives 1 + 12 + 19 = 32.
        if (string.length() >= length) {
            throw new IllegalArgumentException("String too long for PString of length " + length);
        }
        if (string.length() < 256) {
            file.write(string.length());
        }
        int i;
        for (i = 0; i < string.length(); i++) {
            file.write(string.charAt(i));
        }
        //put 0 the remaining
        for (i = string.length() + 1; i < length; i++) {
            file.write(0);
        }
        // The bytes above go straight to file, so the whole field length is counted once here.
        atomSize += length;
    }

    /**
     * finish atom
     *
     * @throws IOException
     */
    public void finishAtom() throws IOException {
        //offset
        file.seek(fileOffset);
        //write the size
        this.writeInt(atomSize, 4);
        //write the type
        this.write(typeArray, 4);
        //return to the current offset
        atomSize = atomSize - 8;
        // The size and type writes above added 8 to atomSize, which the subtraction undoes. The
        // pointer ends just past the body. Example: a 12-byte body gives atomSize 20, 28 after the
        // header writes, then 20 again.
        file.seek(fileOffset + atomSize);
    }

    //set the file' offset
    public void setFileOffset(int offset) {
        // Encode-mode constructors that don't reserve a header rely on this to place it.
        fileOffset = offset;
    }

    //decode the atom dada
    protected abstract void decode();

    //encode the atom data
    protected abstract void encode();
}
