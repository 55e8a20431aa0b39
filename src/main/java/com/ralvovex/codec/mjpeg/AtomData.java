/*
 * Empty abstract layer between Atom and atoms that write their own fields.
 */
package com.ralvovex.codec.mjpeg;

public abstract class AtomData extends Atom {

}
