/*
 * Drives the MediaRecorder wrapper through start, pause, resume and stop under Robolectric. Each
 * segment is checked through the shadow of the recorder the wrapper currently holds. A pause
 * releases the current recorder, and a resume builds a new one that writes to the next numbered
 * file.
 */
package service.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaRecorderClsTest {
    @Test
    public void pauseAndResumeRecordIntoNumberedFiles() {
        String base = RuntimeEnvironment.getApplication().getExternalFilesDir(null).getAbsolutePath();
        MediaRecorderCls recorder = MediaRecorderCls.getInstance();
        recorder.setBaseDir(base);
        // Setting the base directory also creates its recorder subdirectory.
        assertTrue(new File(base, "recorder").isDirectory());
        Bundle options = new Bundle();
        options.putString("format", "AAC_ADTS");
        options.putString("AudioSource", "MIC");
        // The options are given as names of MediaRecorder constants, which the asserts below map
        // to AAC_ADTS and MIC.
        recorder.setOptions(options);

        recorder.startRecord();
        ShadowMediaRecorder first = recording(recorder);
        assertEquals(MediaRecorder.OutputFormat.AAC_ADTS, first.getOutputFormat());
        assertEquals(MediaRecorder.AudioSource.MIC, first.getAudioSource());
        recorder.pauseRecord();
        // A pause releases this recorder rather than pausing it, which closes the first file.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, first.getState());
        recorder.resumeRecord();
        ShadowMediaRecorder second = recording(recorder);
        recorder.stopRecord();

        List<String> files = recorder.getFileList();
        assertEquals(2, files.size());
        // The AAC_ADTS format gives the .aac extension, after fourteen digits and index 0.
        assertTrue(files.get(0), files.get(0).matches(base + "/recorder/\\d{14}-0\\.aac"));
        assertEquals(files.get(0).replace("-0.aac", "-1.aac"), files.get(1));
        assertEquals(files.get(0), first.getOutputPath());
        assertEquals(files.get(1), second.getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, second.getState());
    }

    private static ShadowMediaRecorder recording(MediaRecorderCls recorder) {
        // Reads the private field on each call, because every resume replaces the recorder it
        // holds. It also asserts that the recorder is recording.
        ShadowMediaRecorder shadow = shadowOf((MediaRecorder) ReflectionHelpers.getField(recorder, "mMediaRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        return shadow;
    }
}
