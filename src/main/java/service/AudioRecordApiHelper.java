/*
 * Wraps Android calls that exist only on newer API levels in static methods marked with their
 * required level, so AudioRecordService can reach them behind an SDK check without touching those
 * APIs directly.
 */
package service;

import android.app.Notification;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.os.Build;

import androidx.annotation.RequiresApi;

final class AudioRecordApiHelper {
    private AudioRecordApiHelper() {}

    @RequiresApi(api = Build.VERSION_CODES.Q)
    static AudioPlaybackCaptureConfiguration.Builder createPlaybackCaptureBuilder(MediaProjection mediaProjection) {
        return new AudioPlaybackCaptureConfiguration.Builder(mediaProjection);
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    static AudioRecord.Builder createAudioRecordBuilder() {
        return new AudioRecord.Builder();
    }

    /**
     * Starts the service in the foreground with an explicit service type mask; callers must check
     * that SDK_INT is at least R first, as AudioRecordService.showNotify does.
     */
    @RequiresApi(api = Build.VERSION_CODES.R)
    static void startForegroundWithType(AudioRecordService service, int id, Notification notification, int serviceType) {
        service.startForeground(id, notification, serviceType);
    }
}
