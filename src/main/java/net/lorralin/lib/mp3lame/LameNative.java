/*
 * Exposes native MP3 encoding calls implemented in the mp3lame shared library, which the static
 * block loads when the class first initializes.
 */
package net.lorralin.lib.mp3lame;

public class LameNative {
    public native int init(int inSamplerate, int outChannel, int outSamplerate, int outBitrate);

    public native int buffer(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf);

    public native int flush(byte[] mp3buf);

    public native int close();

    static {
        System.loadLibrary("mp3lame");
    }
}
