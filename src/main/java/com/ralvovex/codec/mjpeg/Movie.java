/*
 * Declares an empty public class with no fields, methods or constructors.
 */
package com.ralvovex.codec.mjpeg;

public class Movie {

}
