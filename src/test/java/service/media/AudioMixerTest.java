/*
 * Checks that mixing averages rows of little-endian PCM held one byte per short, and yields null
 * when the rows differ in length or one is missing.
 */
package service.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AudioMixerTest {
    @Test
    public void rowsOfBytePerShortPcmAreAveraged() {
        // 1000 and -2000 against 3000 and 4000, each little-endian over two elements.
        short[] first = {(short) (byte) 0xE8, 0x03, 0x30, (short) (byte) 0xF8};
        short[] second = {(short) (byte) 0xB8, 0x0B, (short) (byte) 0xA0, 0x0F};
        // 2000 and 1000.
        short[] mixed = {(short) (byte) 0xD0, 0x07, (short) (byte) 0xE8, 0x03};
        // Sample by sample, (1000 + 3000) / 2 = 2000 and (-2000 + 4000) / 2 = 1000.
        assertArrayEquals(mixed, AudioMixer.mixRawAudioBytes(new short[][]{first, second}));

        assertNull(AudioMixer.mixRawAudioBytes(new short[][]{mixed, {1, 2}}));
        assertNull(AudioMixer.mixRawAudioBytes(new short[][]{mixed, null}));
    }
}
