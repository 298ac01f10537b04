/*
 * Runs a started Android service that drives recording through AudioRecordCls in response to
 * intents whose extras carry an ACTION of START, PAUSE, RESUME or STOP. The volatile RecordState
 * is the shared state machine: START only works from 0, PAUSE moves 1 to 2, RESUME moves 2 to 1,
 * and STOP returns any other state to 0. A background thread reads it to refresh a per-second
 * foreground notification and ends when it reaches 0. Other threads poll the recorder's encode
 * state before broadcasting the Actions results to listeners.
 */
package service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

import com.deepblueai.recorder_plugin.R;

import java.util.Date;

import service.common.Actions;
import service.media.AudioRecordCls;

public class AudioRecordService extends Service {
    private static final String TAG = "AudioRecordService";

    /**
     * Shared recorder obtained from AudioRecordCls.getInstance in onCreate; every action in
     * onStartCommand forwards to it.
     */
    private AudioRecordCls audioRecordCls;

    /**
     * Channel id registered in onCreate on Android O and above and set on each notification that
     * showNotify builds.
     */
    private static String Notification_Channel_ID = "ChannelAudioRecorder"; // 应用唯一

    /**
     * One id is shared by notify, startForeground and cancel, so each update replaces the same
     * notification and closeNotify removes it.
     */
    private static int NOTIFI_RECORDER_ID = 1122;

    private NotificationManager notificationManager;

    /**
     * Foreground service type mask passed to startForegroundWithType on Android R and above; START
     * may replace it from the RecordMode extra, otherwise it keeps its last value.
     */
    private int serviceTypes = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;

    /**
     * 录音状态 0.服务创建 1.录音中 2.暂停录音
     */
    private volatile int RecordState = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from Android O; low importance and a null sound keep the
        // once-a-second notification updates quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(Notification_Channel_ID, "录音通知", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.canBypassDnd();
            notificationChannel.setBypassDnd(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationChannel.canShowBadge(); // 是否显示角标
            notificationChannel.setShowBadge(true);
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        audioRecordCls = AudioRecordCls.getInstance();

        // Recorded files go under the app-specific external files directory, set here before any
        // onStartCommand can call startRecord.
        audioRecordCls.setBaseDir(getExternalFilesDir(null).getAbsolutePath());        // file目录下新建

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent, as given when a sticky service is restarted, gets the default handling
        // and starts nothing.
        if (intent == null) return super.onStartCommand(intent, flags, startId);

        Bundle bundle = intent.getExtras();
        // Stays false unless START reaches startRecord; it is broadcast to report whether
        // recording began.
        boolean RecordStart = false;

        if (bundle != null && bundle.containsKey("ACTION")) {

            String ACTION = bundle.getString("ACTION", "");

            switch (ACTION) {
                case "START":
                    // 首次录音/停止后 RecordState=0
                    if (RecordState != 0) break;
                    // Claimed before startRecord, so a second START arriving meanwhile is ignored;
                    // the state stays 1 even if startRecord reports failure.
                    RecordState = 1;
                    String RecordMode = "";

                    // RecordMode is read only on Android R and above; an unrecognised mode leaves
                    // serviceTypes unchanged.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        RecordMode = bundle.getString("RecordMode", "MODE_MIC");

                        switch (RecordMode) {
                            case "MODE_MIC":
                                serviceTypes = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
                                break;
                            case "MODE_APP":
                                serviceTypes = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION;
                                break;
                            case "MODE_MIC_APP":
                                // The two type constants are separate bits, so their sum equals
                                // their bitwise OR and requests both microphone and media
                                // projection.
                                serviceTypes = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION + ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
                                break;
                        }
                    }

                    // showNotify is also what calls startForeground, here ahead of startRecord;
                    // with ShowNotify false no startForeground call is made in this path.
                    if (bundle.getBoolean("ShowNotify", true)) {
                        showNotify("开始录音 00时00分00秒");
                    }

                    audioRecordCls.setOptions(bundle);
                    RecordStart = audioRecordCls.startRecord(getBaseContext());

                    // 广播录音是否启动成功
                    final Intent fpintent = new Intent();
                    // Listeners on FILENAME_ACTION receive the recorder's current file list
                    // together with the start result.
                    fpintent.putExtra("fileList", audioRecordCls.getFileList());
                    fpintent.putExtra("RecordStart", RecordStart);
                    fpintent.setAction(Actions.FILENAME_ACTION);
                    sendBroadcast(fpintent);

                    // Without a notification there is nothing to refresh, so no timer thread is
                    // started.
                    if (!bundle.getBoolean("ShowNotify", true)) break;

                    // Timer thread: every second it rewrites the notification with the elapsed
                    // time while RecordState is 1 or 2, and cancels the notification once STOP
                    // sets it to 0.
                    new Thread() {
                        // Set once per START and never reset, so the time shown includes paused
                        // intervals; 90 seconds after START, with 30 of them paused, it still
                        // shows 00时01分30秒.
                        private Date beginTime = new Date();

                        @Override
                        public void run() {

                            while (RecordState != 0) {

                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException ig) {
                                }

                                // Rechecked after the sleep so a STOP during it does not post one
                                // more update before closeNotify.
                                if (RecordState == 0) break;

                                if (RecordState == 1) {
                                    Date endTime = new Date();
                                    showNotify("正在录音  " + FormatMiss((endTime.getTime() - beginTime.getTime()) / 1000));
                                } else if (RecordState == 2) {
                                    Date endTime = new Date();
                                    showNotify("暂停录音  " + FormatMiss((endTime.getTime() - beginTime.getTime()) / 1000));
                                }
                            }

                            closeNotify();
                        }
                    }.start();

                    break;
                case "STOP":

                    // STOP with no recording in progress skips the recorder but still stops the
                    // service below.
                    if (RecordState != 0) {
                        // Setting 0 first also ends the timer thread at its next check, which then
                        // cancels the notification.
                        RecordState = 0;

                        if (audioRecordCls == null) break;
                        audioRecordCls.stopRecord();

                        // wait save file done
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Polls every 200 ms until checkEncodeState reports done, so
                                // RECORD_STOP_ACTION is sent only after the recorder finishes
                                // encoding.
                                while (true) {
                                    if (audioRecordCls.checkEncodeState()) break;
                                    try {
                                        Thread.sleep(200);
                                    } catch (InterruptedException e) {
                                        // An interrupt ends this thread with an exception, so no
                                        // stop broadcast is sent.
                                        throw new RuntimeException(e);
                                    }
                                }

                                Intent intent = new Intent();
                                intent.putExtra("RECORD_STOP", "OK");
                                intent.setAction(Actions.RECORD_STOP_ACTION);
                                sendBroadcast(intent);
                            }
                        }).start();

                    }

                    // Runs even when already idle; onDestroy then cancels the notification.
                    stopSelf();
                    break;
                case "PAUSE":

                    // Only a recording in progress can pause; PAUSE while paused or idle does
                    // nothing.
                    if (RecordState == 1) {
                        RecordState = 2;
                        audioRecordCls.pauseRecord();

                        // wait save file done
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Same 200 ms poll as STOP, broadcasting RECORD_PAUSE_ACTION once
                                // checkEncodeState returns true.
                                while (true) {
                                    if (audioRecordCls.checkEncodeState()) break;
                                    try {
                                        Thread.sleep(200);
                                    } catch (InterruptedException e) {
                                        throw new RuntimeException(e);
                                    }
                                }

                                Intent intent = new Intent();
                                intent.putExtra("RECORD_PAUSE", "OK");
                                intent.setAction(Actions.RECORD_PAUSE_ACTION);
                                sendBroadcast(intent);
                            }
                        }).start();
                    }

                    break;
                case "RESUME":

                    // RESUME only applies in the paused state; the existing timer thread keeps
                    // running and switches its text back to recording.
                    if (RecordState == 2) {
                        RecordState = 1;

                        audioRecordCls.resumeRecord(getBaseContext());

                        final Intent resumeIntent = new Intent();
                        // Re-sends the file list after resumeRecord, without the RecordStart extra
                        // that START includes.
                        resumeIntent.putExtra("fileList", audioRecordCls.getFileList());
                        resumeIntent.setAction(Actions.FILENAME_ACTION);
                        sendBroadcast(resumeIntent);
                    }

                    break;
                default:
                    // Unknown ACTION values are only logged, yet the method still returns
                    // START_STICKY.
                    Log.e(TAG, " ACTION error");
            }
        } else {
            return super.onStartCommand(intent, flags, startId);
        }

        // Reached for every intent that carried an ACTION, so the system may recreate the service
        // after it is killed, calling onStartCommand with a null intent.
        return START_STICKY;
    }

    /**
     * Builds the recording notification, posts it and enters the foreground with it again; called
     * once at START and then every second by the timer thread.
     */
    private void showNotify(String content) {

        Intent intent = new Intent();
        // Tapping the notification opens this activity class by name inside the host app's own
        // package.
        String mainBaseActivity = "io.dcloud.PandoraEntryActivity";
        intent.setClassName(getBaseContext().getPackageName(), mainBaseActivity);

        PendingIntent pendingIntent;
        // FLAG_IMMUTABLE exists only from Android M, so older versions fall back to FLAG_ONE_SHOT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        }

        Resources resources = getApplication().getResources();

        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.icon)
                .setTicker(resources.getText(R.string.app_name))
                .setContentTitle(resources.getText(R.string.app_name))
                .setContentText(content)
                .setContentIntent(pendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(Notification_Channel_ID);
        }

        builder.setAutoCancel(true);
        Notification recorderNotify = builder.build();

        // Assignment replaces every flag the builder set, leaving the notification marked as
        // ongoing only.
        recorderNotify.flags = Notification.FLAG_ONGOING_EVENT;
        notificationManager.notify(NOTIFI_RECORDER_ID, recorderNotify);
        // 启动前台Service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On Android R and above the helper passes serviceTypes, so the RecordMode choice made
            // at START takes effect here.
            AudioRecordApiHelper.startForegroundWithType(this, NOTIFI_RECORDER_ID, recorderNotify, serviceTypes);
        } else {
            startForeground(NOTIFI_RECORDER_ID, recorderNotify);
        }
        Log.d(TAG, "showNotify => " + content);
    }

    /**
     * 将秒数格式化为 时分秒
     */
    public static String FormatMiss(long seconds) {
        // Each part is zero-padded to two digits and hours are not capped: 3725 seconds gives
        // 01时02分05秒 and 360000 gives 100时00分00秒.
        String hh = seconds / 3600 > 9 ? (seconds / 3600) + "" : "0" + seconds / 3600;

        String mm = seconds % 3600 / 60 > 9 ? (seconds % 3600) / 60 + "" : "0" + seconds % 3600 / 60;
        String ss = seconds % 60 > 9 ? seconds % 60 + "" : "0" + seconds % 60;

        return hh + "时" + mm + "分" + ss + "秒";
    }

    private void closeNotify() {
        // Called from both onDestroy and the timer thread; cancelling an id that is no longer
        // shown has no effect.
        if (notificationManager != null) notificationManager.cancel(NOTIFI_RECORDER_ID);
    }

    @Override
    public void onDestroy() {
        closeNotify();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: binding is not supported, and all control arrives through
        // onStartCommand intents.
        return null;
    }
}
