/*
 * Combines several audio channels into one by averaging them sample by sample, either from arrays
 * holding one byte per element or from plain 16-bit samples.
 */
package service.media;

public class AudioMixer {
    /**
     * 输入多路声道数据 mix
     */
    public static short[] mixRawAudioBytes(short[][] rawBits) {

        // Returns null for no input, a null first channel, or any channel whose length differs
        // from the first; a single channel is returned as is.
        if (rawBits == null || rawBits.length == 0) return null;

        short[] rs = rawBits[0];
        if (rs == null) return null;

        final int channelNumber;
        if ((channelNumber = rawBits.length) == 1) return rs; //1路音频直接返回

        for (int i = 0; i < rawBits.length; i++) {
            if (rawBits[i] == null || rawBits[i].length != rs.length) {
                return null;
            }
        }

        // Each element holds one byte, so two elements form a sample; with an odd length the last
        // element is ignored.
        int dataLength = rs.length / 2;

        short[][] dataBits = new short[channelNumber][dataLength];
        for (int channel = 0; channel < channelNumber; channel++) {
            for (int i = 0; i < dataLength; i++) {
                // Little-endian pair: elements 0x34 then 0x12 give the sample 0x1234.
                dataBits[channel][i] = (short) ((rawBits[channel][i * 2] & 0xff) | ((rawBits[channel][i * 2 + 1] & 0xff) << 8));
            }
        }
        short[] bits = new short[dataLength];
        for (int i = 0; i < dataLength; i++) {
            int value = 0;
            for (int j = 0; j < channelNumber; j++) {
                value += dataBits[j][i];
            }
            // Summing shorts in an int cannot overflow; integer division truncates toward zero, so
            // 3 and -4 average to 0.
            bits[i] = (short) (value / channelNumber);
        }
        // The mix is written back over the first input array, which is also returned, so the
        // caller's rawBits[0] is changed.
        for (int i = 0; i < bits.length; i++) {
            // The byte cast sign-extends, so a low byte of 0xFF is stored as -1; the 0xff mask on
            // reading restores it.
            rs[i * 2] = (short) (byte) (bits[i] & 0xff);
            rs[i * 2 + 1] = (short) (byte) ((bits[i] & 0xff00) >> 8);
        }
        return rs;
    }

    public static short[] average(short[][] rawBits) {
        // No null or length checks: every channel must be at least as long as the first, and the
        // result has that length.
        int dataLength = rawBits[0].length;
        int channelNumber = rawBits.length;
        short[] bits = new short[dataLength];
        for (int i = 0; i < dataLength; i++) {
            int value = 0;
            for (int j = 0; j < channelNumber; j++) {
                value += rawBits[j][i];
            }
            bits[i] = (short) (value / channelNumber);
        }
        return bits;
    }
}
