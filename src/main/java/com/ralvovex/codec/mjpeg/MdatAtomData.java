package com.ralvovex.codec.mjpeg;

import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

//MDAT DATA ATOM
public class MdatAtomData extends AtomData {
    public MdatAtomData(RandomAccessFile src, int offset, int size) {
        file = src;
        fileOffset = offset;
        atomSize = size;
        encodeMode = false;
    }

    /**
     * The header is reserved at the current pointer, so this must be created exactly where mdat
     * starts. Frames written afterwards through the helpers grow atomSize.
     */
    public MdatAtomData(RandomAccessFile src) {
        file = src;
        atomSize = 0;
        typeArray = "mdat".getBytes();
        encodeMode = true;
        try {
            //write the atom in the file
            //offset
            fileOffset = (int) file.getFilePointer();
            //jump the header
            file.seek(fileOffset + 8);
            atomSize += 8;
        } catch (IOException e) {
            e.printStackTrace();
        }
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

	/**
	 * Moves the pointer back to the first body byte without changing atomSize, so later writes
	 * overwrite frames from the start.
	 */
	public void setFirstFrameOffset(){
		try{
			//jump the header
        	file.seek(fileOffset + 8);
		}catch(IOException e){
			Log.i("vid", "Exception pos icon "+ fileOffset + "8");
		}
	}

    //get the data offset
    public int getDataOffset() {
        return fileOffset + 8;
    }
}
