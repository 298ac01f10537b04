/*
 * Runs the recording service under Robolectric and drives it only through start commands carrying
 * an "ACTION" extra. Each command is judged by the broadcast it answers with. The setup feeds
 * every audio read a synthetic tone, so the MP3 files written in the recorder directory can be
 * checked by walking their frame headers. The projection tests also hand the service a fake media
 * projection token and a fake audio service, which lets app-playback capture start. The service is
 * created once per test, and each later command gets the next start id.
 */
package service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.IAudioService;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;

import service.common.Actions;
import service.media.AudioRecordCls;

@RunWith(RobolectricTestRunner.class)
public class AudioRecordServiceTest {
    private Application app;
    /**
     * Created in setUp without a start command; every command goes through deliver, which raises
     * startId first.
     */
    private ServiceController<AudioRecordService> service;
    private int startId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The microphone and the playback capture hand out a 440 Hz tone.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Kept across reads so the sine wave continues smoothly from one buffer into the next.
            private long position;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++, position++) {
                    // Amplitude 8000 stays well inside the 16-bit range. The phase step assumes
                    // 16000 samples per second.
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * position / 16000));
                }
                // Every request is filled completely, so a read never comes back short.
                return size;
            }
        });
        service = Robolectric.buildService(AudioRecordService.class).create();
    }

    @Test
    public void micRecordingIsEncodedToMp3UntilStop() throws Exception {
        Intent started = start(false);
        assertTrue(started.getBooleanExtra("RecordStart", false));
        List<String> files = started.getStringArrayListExtra("fileList");
        assertEquals(1, files.size());
        String dir = app.getExternalFilesDir(null).getAbsolutePath() + "/recorder/";
        // The first file is the recorder directory, then fourteen digits, then segment index 0.
        assertTrue(files.get(0), files.get(0).matches(dir + "\\d{14}-0\\.mp3"));

        // Lets the recording thread capture and encode audio before STOP arrives.
        Thread.sleep(300);
        assertEquals("OK", send("STOP").getStringExtra("RECORD_STOP"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // More than ten whole frames shows that encoded audio reached the file before STOP was
        // answered.
        assertTrue(mpegFrames(files.get(0)) > 10);
    }

    @Test
    public void pauseFinishesTheFileAndResumeStartsTheNext() throws Exception {
        List<String> first = start(false).getStringArrayListExtra("fileList");
        Thread.sleep(300);
        assertEquals("OK", send("PAUSE").getStringExtra("RECORD_PAUSE"));
        // Once PAUSE is answered, the first file must already be complete and readable.
        assertTrue(mpegFrames(first.get(0)) > 10);

        List<String> both = send("RESUME").getStringArrayListExtra("fileList");
        assertEquals(2, both.size());
        // RESUME answers with the whole list. The new segment keeps the stamp and raises the index
        // to 1.
        assertEquals(first.get(0).replace("-0.mp3", "-1.mp3"), both.get(1));
        Thread.sleep(300);
        send("PAUSE");
        // A STOP while paused still ends the recording and is answered.
        assertEquals("OK", send("STOP").getStringExtra("RECORD_STOP"));
        // After a stop, the recorder's shared status reads STATUS_STOP.
        assertEquals(AudioRecordCls.RecordState.STATUS_STOP, AudioRecordCls.getInstance().status);
        assertTrue(mpegFrames(both.get(1)) > 10);
    }

    @Test
    public void notificationTicksWhileRecordingAndGoesAfterStop() throws Exception {
        start(true);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("录音插件", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("开始录音 00时00分00秒", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(com.deepblueai.recorder_plugin.R.drawable.icon, shown.getSmallIcon().getResId());

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String text = "";
        // Polls for up to 3 s (30 × 100 ms) until the ticking text replaces the start text on
        // notification id 1122.
        for (int wait = 0; wait < 30 && !text.startsWith("正在录音"); wait++) {
            Thread.sleep(100);
            text = shadowOf(manager).getNotification(1122).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        }
        // The first tick is expected to report exactly one second.
        assertEquals("正在录音  00时00分01秒", text);

        send("STOP");
        for (int wait = 0; wait < 30 && shadowOf(manager).getNotification(1122) != null; wait++) Thread.sleep(100);
        assertNull(shadowOf(manager).getNotification(1122));
        // The test expects 3725 s to read as 1 h 2 min 5 s, and 360000 s as 100 h with three hour
        // digits rather than wrapping.
        assertEquals("01时02分05秒", AudioRecordService.FormatMiss(3725));
        assertEquals("100时00分00秒", AudioRecordService.FormatMiss(360000));
    }

    @Test
    public void startWithoutMicrophonePermissionReportsFailure() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        assertFalse(start(false).getBooleanExtra("RecordStart", true));

        // Neither a null intent nor an unknown action may broadcast anything, so the count must
        // not change.
        int broadcasts = shadowOf(app).getBroadcastIntents().size();
        service.withIntent(null).startCommand(0, ++startId);
        service.withIntent(command("UNKNOWN")).startCommand(0, ++startId);
        assertEquals(broadcasts, shadowOf(app).getBroadcastIntents().size());
        // The ignored commands are expected to leave " ACTION error" as the first entry logged
        // under the service tag.
        assertEquals(" ACTION error", ShadowLog.getLogsForTag("AudioRecordService").get(0).msg);
    }

    @Test
    public void appPlaybackIsEncodedToMp3() throws Exception {
        recordFromProjection("MODE_APP");
    }

    @Test
    public void micMixedWithAppPlaybackIsEncodedToMp3() throws Exception {
        recordFromProjection("MODE_MIC_APP");
    }

    private void recordFromProjection(String mode) throws Exception {
        // What the system grants an app whose user allowed the projection: the token, and the
        // audio service's registration of the capture.
        Binder token = new Binder();
        // attachInterface makes queryLocalInterface return the proxy, so the stub conversion uses
        // it directly and canProjectAudio answers true.
        token.attachInterface(answering(IMediaProjection.class, "canProjectAudio", true), IMediaProjection.class.getName());
        Intent resultData = new Intent();
        Bundle extras = new Bundle();
        // This is the key the platform projection manager reads the token from when the result
        // code is RESULT_OK.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        resultData.putExtras(extras);
        // Replaces the service cached inside AudioManager. A non-null id from registerAudioPolicy
        // lets the capture policy register.
        ReflectionHelpers.setStaticField(AudioManager.class, "sService",
                answering(IAudioService.class, "registerAudioPolicy", "capture"));

        Intent intent = command("START").putExtra("RecordMode", mode).putExtra("ShowNotify", false)
                .putExtra("resultCode", Activity.RESULT_OK).putExtra("resultData", resultData);
        List<String> files = deliver(intent, Actions.FILENAME_ACTION).getStringArrayListExtra("fileList");
        Thread.sleep(300);
        send("STOP");
        assertTrue(mpegFrames(files.get(0)) > 10);
    }

    /** A system interface that gives the answer to the one method named, and nothing otherwise. */
    private static <T> T answering(Class<T> type, String method, Object answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, called, args) -> {
            if (called.getName().equals(method)) return answer;
            Class<?> returns = called.getReturnType();
            // Returning null from a method with a primitive return type would fail on unboxing, so
            // boolean, int and long get false, 0 and 0L.
            return returns == boolean.class ? (Object) false : returns == int.class ? (Object) 0 : returns == long.class ? (Object) 0L : null;
        }));
    }

    private Intent start(boolean showNotify) throws InterruptedException {
        return deliver(command("START").putExtra("ShowNotify", showNotify), Actions.FILENAME_ACTION);
    }

    private Intent send(String action) throws InterruptedException {
        // STOP and PAUSE have their own reply actions. Every other command, including RESUME, is
        // answered with the file list.
        return deliver(command(action), action.equals("STOP") ? Actions.RECORD_STOP_ACTION
                : action.equals("PAUSE") ? Actions.RECORD_PAUSE_ACTION : Actions.FILENAME_ACTION);
    }

    private Intent command(String action) {
        return new Intent(app, AudioRecordService.class).putExtra("ACTION", action);
    }

    /** Starts the service with the intent and waits for the broadcast that answers it. */
    private Intent deliver(Intent intent, String answer) throws InterruptedException {
        // Only broadcasts sent after this point count, so an earlier reply with the same action is
        // not mistaken for this one.
        int seen = shadowOf(app).getBroadcastIntents().size();
        service.withIntent(intent).startCommand(0, ++startId);
        // Waits up to 10 s (100 × 100 ms) for the matching reply.
        for (int wait = 0; wait < 100; wait++) {
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            for (int i = seen; i < sent.size(); i++) {
                if (answer.equals(sent.get(i).getAction())) return sent.get(i);
            }
            Thread.sleep(100);
        }
        // On timeout the caller gets null and then fails when it reads an extra.
        return null;
    }

    /** Walks the file as MPEG audio layer III frames and counts them; fails on anything else. */
    private static int mpegFrames(String path) throws Exception {
        byte[] mp3 = Files.readAllBytes(new File(path).toPath());
        // Layer III bitrates in kbps by header index. Row 0 is for MPEG-2 and row 1 is for MPEG-1.
        int[][] bitrates = {{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},
                {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}};
        int frames = 0;
        // Stops once fewer than 4 bytes remain, since each frame begins with a 4-byte header.
        // Anything that is not a frame fails the sync check.
        for (int at = 0; at + 4 <= mp3.length; frames++) {
            // The eleven sync bits, with a zero packed below them, must read 0xFFE.
            assertEquals("frame sync at " + at, 0xFFE, ((mp3[at] & 0xFF) << 4) | ((mp3[at + 1] & 0xE0) >> 4));
            assertEquals("layer III", 1, (mp3[at + 1] >> 1) & 3);
            int mpeg1 = (mp3[at + 1] >> 3) & 1;
            // Takes the MPEG-2 rates and doubles them for MPEG-1, which gives 44100, 48000 or
            // 32000.
            int rate = new int[]{22050, 24000, 16000}[(mp3[at + 2] >> 2) & 3] * (mpeg1 + 1);
            int bitrate = bitrates[mpeg1][(mp3[at + 2] >> 4) & 15] * 1000;
            // Frame length in bytes, plus the padding bit. For example, MPEG-2 at 16000 Hz and 32
            // kbps gives 72 × 32000 / 16000 = 144, or 145 when padded.
            at += (mpeg1 == 1 ? 144 : 72) * bitrate / rate + ((mp3[at + 2] >> 1) & 1);
        }
        return frames;
    }
}
