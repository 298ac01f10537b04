/*
 * Records 16-bit PCM from the microphone, from other apps' playback through a media projection on
 * Android Q and later, or from both mixed, and encodes it to MP3 files with the LAME native
 * wrapper. A caller sets up the single instance with setOptions and optionally setBaseDir, then
 * calls startRecord. startRecord builds the recorders and the encoder through initAudio and starts
 * a background thread running encodeMp3File. Each start or resume writes a new numbered segment
 * file and adds its path to fileList. Pause and stop end a segment by stopping the recorders,
 * which ends the encoder loop. The mode, format fields and status are shared between the caller's
 * thread and the encoder thread.
 */
package service.media;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

import net.lorralin.lib.mp3lame.LameNative;

public class AudioRecordCls {
    private static String TAG = "AudioRecordCls";


    /**
     * 单例模式，静态类实现
     */
    private static class AudioRecorderHolder {
        /**
         * Built the first time getInstance touches the holder class, so the LameNative wrapper is
         * created lazily under the JVM's class-initialization lock.
         */
        private static AudioRecordCls instance = new AudioRecordCls();
    }

    public static AudioRecordCls getInstance() {
        return AudioRecorderHolder.instance;
    }

    /**
     * Microphone recorder; null when the mode does not use the microphone, and null again after
     * release.
     */
    private AudioRecord audioRecord;
    /**
     * Playback-capture recorder; null below Android Q, when the mode does not capture apps, and
     * after release.
     */
    private AudioRecord audioCapture;
    private final LameNative mLame;

    // 录音模式

    public enum RecordMode {
        // 麦克风录音
        MODE_MIC,
        // 系统声音录音
        MODE_APP,
        // 麦克风+系统录音
        MODE_MIC_APP,
    }

    /**
     * Chosen by setOptions. Every start, pause, resume, stop and encoding branch tests it to
     * decide which recorder to touch, so it must stay unchanged while a session runs.
     */
    public static RecordMode RECORD_MODE = RecordMode.MODE_MIC;

    /**
     * initAudio replaces this with the platform minimum for the current rate and channel mask, so
     * 1000 holds only until then. encodeMp3File also uses it as the length of its sample and MP3
     * buffers.
     */
    private int bufferSizeInBytes = 1000;

    public static int AUDIO_BITRATE = 64;

    /**
     * VBR (Variable Bit Rate) mode.
     */
    public static int AUDIO_VBR_MODE = 0;

    /**
     * Holds an AudioFormat channel mask, not a count; initAudio turns it into 1 or 2 for the
     * encoder.
     */
    public static int AUDIO_CHANNELS = AudioFormat.CHANNEL_IN_MONO;

    public static int AUDIO_SAMPLING_RATE = 16000;

    public enum RecordState {
        // 未开始
        STATUS_STOP,
        // 录音中
        STATUS_START,
        // 暂停中
        STATUS_PAUSE,
    }

    /**
     * Written on the caller's thread by start, pause and stop, and read on the encoder thread when
     * its loop ends, to decide whether to release.
     */
    public RecordState status = RecordState.STATUS_STOP;

    //系统声音录音授权
    private int currentResultCode = 0;
    /**
     * Together with currentResultCode, this is the screen-capture permission result passed to
     * getMediaProjection; app capture on Q and later needs it non-null, or requireNonNull throws.
     */
    private Intent resultData = null;

    // 录音文件
    private String audioPath;
    private Thread encodeThread;
    private String fileExtension = ".mp3";
    /**
     * Segment paths of the current session, in order; startRecord clears it, and its size gives
     * the index of the next segment.
     */
    private ArrayList<String> fileList = new ArrayList<>();
    /**
     * Timestamp taken by setOptions and shared by every segment of a session.
     */
    private String fileName;
    private String audioSaveDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/recorder/";

    private AudioRecordCls() {
        mLame = new LameNative();
        Log.i(TAG, "Create AudioRecordCls Object");
    }

    /**
     * Appends "/recorder/" to the given directory, so "/data/x" becomes "/data/x/recorder/"; only
     * paths built after this call use it.
     */
    public void setBaseDir(String baseDir) {
        audioSaveDir = baseDir + "/recorder/";
        FileUtils.createOrExistsDir(audioSaveDir);
        Log.i(TAG, "setBaseDir: audioSaveDir=" + audioSaveDir);
    }

    /**
     * Each missing key falls back to its default. A numberOfChannels other than 1 or 2, or an
     * unknown RecordMode string, leaves the previous value in place. The timestamp only has
     * seconds, so two calls within the same second give the same fileName.
     */
    public void setOptions(Bundle params) {
        fileName = DateFormat.format("yyyyMMddHHmmss", Calendar.getInstance(Locale.CHINA)).toString();
        int cnt = params.getInt("numberOfChannels", 1);
        switch (cnt) {
            case 1:
                AUDIO_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
                break;
            case 2:
                AUDIO_CHANNELS = AudioFormat.CHANNEL_IN_STEREO;
                break;
        }
        AUDIO_SAMPLING_RATE = params.getInt("sampleRate", 16000);
        AUDIO_BITRATE = params.getInt("bitRate", 64);
        AUDIO_VBR_MODE = params.getInt("vbrMode", 0);
        String mode = params.getString("RecordMode", "MODE_MIC");
        switch (mode) {
            case "MODE_MIC":
                RECORD_MODE = RecordMode.MODE_MIC;
                break;
            case "MODE_APP":
                RECORD_MODE = RecordMode.MODE_APP;
                break;
            case "MODE_MIC_APP":
                RECORD_MODE = RecordMode.MODE_MIC_APP;
                break;
        }
        currentResultCode = params.getInt("resultCode", 0);
        resultData = params.getParcelable("resultData");
    }

    /**
     * Returns false without touching any recorder when microphone permission is missing. It throws
     * ExceptionInInitializerError when LAME init returns non-zero. Status is reset to STOP only on
     * success.
     */
    public boolean initAudio(Context context) {
        // 构造录音对象
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        bufferSizeInBytes = AudioRecord.getMinBufferSize(AUDIO_SAMPLING_RATE, AUDIO_CHANNELS, AudioFormat.ENCODING_PCM_16BIT);
        if (RECORD_MODE == RecordMode.MODE_MIC || RECORD_MODE == RecordMode.MODE_MIC_APP) {
            audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    AUDIO_SAMPLING_RATE,
                    AUDIO_CHANNELS,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSizeInBytes);
        }

        if (RECORD_MODE == RecordMode.MODE_APP || RECORD_MODE == RecordMode.MODE_MIC_APP) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                MediaProjection mediaProjection = mediaProjectionManager.getMediaProjection(this.currentResultCode, Objects.requireNonNull(this.resultData));
                AudioRecord.Builder builder = new AudioRecord.Builder();
                    AudioFormat format = new AudioFormat.Builder()
                            .setSampleRate(AUDIO_SAMPLING_RATE)
                            .setChannelMask(AUDIO_CHANNELS)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .build();
                builder.setAudioFormat(format)
                        .setBufferSizeInBytes(bufferSizeInBytes);
                // Only playback tagged media, unknown or game is captured; streams with other
                // usages are left out.
                AudioPlaybackCaptureConfiguration config = new AudioPlaybackCaptureConfiguration.Builder(mediaProjection)
                        .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                        .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                        .addMatchingUsage(AudioAttributes.USAGE_GAME)
                        .build();
                builder.setAudioPlaybackCaptureConfig(config);
                audioCapture = builder.build();
            }
        }

        // 初始化编码器
        int numChannels = (AUDIO_CHANNELS == AudioFormat.CHANNEL_IN_MONO) ? 1 : 2;
        int res = mLame.init(AUDIO_SAMPLING_RATE, numChannels, AUDIO_VBR_MODE, AUDIO_BITRATE);
        if (res != 0) {
            throw new ExceptionInInitializerError("Lame init error.");
        }
        Log.d(TAG, "Lame init success.");
        status = RecordState.STATUS_STOP;
        return true;
    }

    /**
     * Returns true at once while already recording, without opening a new segment. Clearing
     * fileList first makes the first segment always "-0", e.g. audioSaveDir + fileName + "-0.mp3".
     */
    public boolean startRecord(Context context) {
        Log.d(TAG, "===startRecord===");
        if (this.status == RecordState.STATUS_START) {
            Log.i(TAG, "startRecord 正在录音,不能再次开始");
            return true;
        }
        fileList.clear();
        final String fileTag = "-" + this.fileList.size();
        // 合成文件
        audioPath = audioSaveDir + fileName + fileTag + fileExtension;
        this.fileList.add(audioPath);
        Log.d(TAG, "encode mp3 to File Path: " + audioPath);

        if (!initAudio(context)) {
            return false;
        }
        // Recorders must be started before the encoder thread: its loop runs only while they
        // report RECORDSTATE_RECORDING, so it would exit at once otherwise.
        if (RECORD_MODE == RecordMode.MODE_MIC || RECORD_MODE == RecordMode.MODE_MIC_APP) {
            audioRecord.startRecording();
        }
        if (RECORD_MODE == RecordMode.MODE_APP || RECORD_MODE == RecordMode.MODE_MIC_APP) {
            audioCapture.startRecording();
        }
        status = RecordState.STATUS_START;
        encodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                encodeMp3File();
            }
        });
        encodeThread.start();
        return true;
    }

    /**
     * Status becomes PAUSE before the recorders stop. That way, when the encoder loop ends, it
     * sees PAUSE and keeps the recorders and the LAME encoder for resumeRecord instead of
     * releasing them.
     */
    public void pauseRecord() {
        Log.d(TAG, "===pauseRecord===");
        if (status == RecordState.STATUS_START) {
            this.status = RecordState.STATUS_PAUSE;
            if (RECORD_MODE == RecordMode.MODE_MIC || RECORD_MODE == RecordMode.MODE_MIC_APP) {
                audioRecord.stop();
            }
            if (RECORD_MODE == RecordMode.MODE_APP || RECORD_MODE == RecordMode.MODE_MIC_APP) {
                audioCapture.stop();
            }
        } else {
            Log.d(TAG, "没有在录音，不能暂停操作");
        }
    }

    /**
     * Acts only from PAUSE. It restarts the existing recorders without calling initAudio and
     * starts a fresh encoder thread on a new segment. After one pause, fileList holds one path, so
     * the new file gets "-1".
     */
    public void resumeRecord(Context context) {
        Log.d(TAG, "===resumeRecord===");
        if (status == RecordState.STATUS_PAUSE) {
            final String fileTag = "-" + this.fileList.size();
            // 合成文件
            audioPath = audioSaveDir + fileName + fileTag + fileExtension;
            this.fileList.add(audioPath);
            Log.d(TAG, "encode mp3 to File Path: " + audioPath);

            if (RECORD_MODE == RecordMode.MODE_MIC || RECORD_MODE == RecordMode.MODE_MIC_APP) {
                audioRecord.startRecording();
            }
            if (RECORD_MODE == RecordMode.MODE_APP || RECORD_MODE == RecordMode.MODE_MIC_APP) {
                audioCapture.startRecording();
            }
            // Set before the thread starts, so the encoder's end-of-loop check sees START unless
            // another pause comes.
            status = RecordState.STATUS_START;
            encodeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    encodeMp3File();
                }
            });
            encodeThread.start();
        }
    }

    /**
     * Stopping the recorders makes the encoder thread finish the file and then call release(). A
     * paused session's encoder has already closed its file and kept the recorders, so once it has
     * finished they are released here.
     */
    public void stopRecord() {
        Log.d(TAG, "===stopRecord===");
        if (status == RecordState.STATUS_START) {
            if (RECORD_MODE == RecordMode.MODE_MIC || RECORD_MODE == RecordMode.MODE_MIC_APP) {
                audioRecord.stop();
            }
            if (RECORD_MODE == RecordMode.MODE_APP || RECORD_MODE == RecordMode.MODE_MIC_APP) {
                audioCapture.stop();
            }
            this.status = RecordState.STATUS_STOP;
        } else if (status == RecordState.STATUS_PAUSE) {
            try {
                // Waits for the paused encoder to finish flushing and closing its file, because
                // release closes the LAME encoder that the thread may still be using. An interrupt
                // turns into a RuntimeException and leaves the status at PAUSE.
                encodeThread.join();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            this.status = RecordState.STATUS_STOP;
            release();
        } else {
            Log.d(TAG, "===录音尚未开始===");
        }
    }

    /**
     * Returns false only while the thread is RUNNABLE. It returns true when no encoder thread was
     * ever made, when it has terminated, and in every other state such as NEW or WAITING.
     */
    public boolean checkEncodeState() {
        if (encodeThread != null) {
            if (encodeThread.getState() == Thread.State.TERMINATED) {
                return true;
            } else if (encodeThread.getState() == Thread.State.RUNNABLE) {
                return false;
            }
        }
        return true;
    }


    /**
     * Stops any recorder still recording before releasing it, then nulls it so later calls skip
     * it. After that it closes LAME, and a non-zero result is only logged. It runs on the encoder
     * thread after a stop from START, or on the caller's thread after a stop from PAUSE.
     */
    public void release() {
        Log.d(TAG, "===release===");
        /*
         * 资源释放
         */
        if (audioRecord != null) {
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.stop();
            }
            audioRecord.release();
            audioRecord = null;
        }
        if (audioCapture != null) {
            if (audioCapture.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                audioCapture.stop();
            }
            audioCapture.release();
            audioCapture = null;
        }

        int res = mLame.close();
        if (res != 0) {
            Log.e(TAG, "Lame close result: " + res);
        } else {
            Log.d(TAG, "Lame close result: " + res);
        }
    }

    /**
     * Runs on the encoder thread for one segment. It loops while the mode's recorders report
     * RECORDSTATE_RECORDING, so a stop() from another thread ends it. If the file cannot be
     * opened, fos stays null and samples are read but not encoded.
     */
    private void encodeMp3File() {
        int readSize = 0;
        byte[] mp3Buffer = new byte[bufferSizeInBytes];
        FileOutputStream fos = null;
        try {
            File mp3File = new File(audioPath);
            fos = new FileOutputStream(mp3File);
        } catch (IllegalStateException e) {
            Log.e(TAG, e.getMessage());
            throw new IllegalStateException(e.getMessage());
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        if (RECORD_MODE == RecordMode.MODE_MIC) {
            short[] mic_buffer = new short[bufferSizeInBytes];
            while (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                Log.d(TAG, "audio recorder is running MODE_MIC");
                readSize = audioRecord.read(mic_buffer, 0, bufferSizeInBytes);
                if (readSize > 0 && null != fos) {
                    // The mono samples go in as both left and right input. readSize is the number
                    // of shorts read. A zero result means LAME buffered the input without emitting
                    // a frame yet.
                    int encodedSize = mLame.buffer(mic_buffer, mic_buffer, readSize, mp3Buffer);
                    if (encodedSize > 0) {
                        try {
                            fos.write(mp3Buffer, 0, encodedSize);
                        } catch (IOException e) {
                            Log.e(TAG, "Lame audio stream write failure.", e);
                            // Stopping the recorder after a write failure ends the loop, which
                            // then flushes and closes the file.
                            audioRecord.stop();
                        }
                    }
                }
            }
        } else if (RECORD_MODE == RecordMode.MODE_APP) {
            short[] app_buffer = new short[bufferSizeInBytes];
            while (audioCapture.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                Log.d(TAG, "audio recorder is running MODE_APP");
                readSize = audioCapture.read(app_buffer, 0, bufferSizeInBytes);
                if (readSize > 0 && null != fos) {
                    int encodedSize = mLame.buffer(app_buffer, app_buffer, readSize, mp3Buffer);
                    if (encodedSize > 0) {
                        try {
                            fos.write(mp3Buffer, 0, encodedSize);
                        } catch (IOException e) {
                            Log.e(TAG, "Lame audio stream write failure.", e);
                            audioCapture.stop();
                        }
                    }
                }
            }
        } else if (RECORD_MODE == RecordMode.MODE_MIC_APP) {
            short[] mic_buffer = new short[bufferSizeInBytes];
            short[] app_buffer = new short[bufferSizeInBytes];
            // Continues only while both recorders record, so stopping either one ends the mixed
            // segment.
            while (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING && audioCapture.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                Log.d(TAG, "audio recorder is running MODE_MIC_APP");
                int micReadSize = audioRecord.read(mic_buffer, 0, bufferSizeInBytes);
                readSize = audioCapture.read(app_buffer, 0, bufferSizeInBytes);
                if (micReadSize > 0 && readSize > 0 && null != fos) {
                    // Both whole buffers are averaged, but only micReadSize samples are encoded.
                    // The app buffer is used only up to that length, even when readSize differs.
                    short[] audioFrame = AudioMixer.average(new short[][]{mic_buffer, app_buffer});
                    int encodedSize = mLame.buffer(audioFrame, audioFrame, micReadSize, mp3Buffer);
                    if (encodedSize > 0) {
                        try {
                            fos.write(mp3Buffer, 0, encodedSize);
                        } catch (IOException e) {
                            Log.e(TAG, "Lame audio stream write failure.", e);
                            audioCapture.stop();
                        }
                    }
                }
            }
        }
        // Drains frames LAME still holds into mp3Buffer. This runs even when no file was opened,
        // so the encoder is left empty for the next segment.
        int flushResult = mLame.flush(mp3Buffer);
        Log.d(TAG, "Lame flush size: " + flushResult);
        if (fos != null) {
            if (flushResult > 0) {
                try {
                    fos.write(mp3Buffer, 0, flushResult);
                } catch (IOException e) {
                    Log.e(TAG, "Lame audio stream write failure.", e);
                }
            }
            try {
                fos.flush();
            } catch (IOException e) {
                Log.e(TAG, "Lame audio stream flush failure.", e);
            }

            try {
                fos.close();
            } catch (IOException e) {
                Log.e(TAG, "Lame audio stream close failure.", e);
            }
        }
        // PAUSE here means pauseRecord ended the loop, so the recorders and encoder stay alive for
        // resume; otherwise this thread frees everything.
        if (status != RecordState.STATUS_PAUSE) {
            release();
        }
    }

    /**
     * Returns the live list that startRecord clears, not a snapshot.
     */
    public ArrayList<String> getFileList() {
        return fileList;
    }
}
