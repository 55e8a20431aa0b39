package com.ralvovex.codec.mjpeg;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedList;

//container atom class
public class AtomContainer extends Atom {
    //linklist (container)
    LinkedList<Atom> atomChilds;

    /**
     * type must be 4 characters, since the header writes exactly 4 bytes of typeArray.
     */
    public AtomContainer(RandomAccessFile src, String type) {
        atomChilds = new LinkedList<Atom>();
        this.typeArray = type.getBytes();
        this.file = src;
    }

    public void decode() {
    }

    public void encode() {
        //write the atom in the file
        try {
            //offset
            fileOffset = (int) file.getFilePointer();
            //jump the header
            file.seek(fileOffset + 8);
            // The header is counted now and written by finishAtom once the children's sizes are
            // known.
            atomSize += 8;
        } catch (Exception e) {
        }

        //write the child on the file
        for (int i = 0; i < atomChilds.size(); i++) {
            //write the child
            atomChilds.get(i).encode();
            // Each child leaves the pointer at its own end, so the next child follows it directly.
            // A child's atomSize already includes its header.
            atomSize += atomChilds.get(i).atomSize;
        }

        try {
            //write the size and type of the atom
            finishAtom();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //add atom child
    public void addAtom(Atom atom) {
        atomChilds.add(atom);
    }
}
