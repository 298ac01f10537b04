/*
 * Callback receiving recorded bytes as an array with begin and end positions.
 */
package service.media;

public interface RecordStreamListener {
    public void recordOfByte(byte[] data, int begin, int end);
}
