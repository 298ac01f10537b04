/*
 * Records audio through the platform MediaRecorder, which encodes and writes the container itself,
 * into numbered segment files. setOptions fills the static source, encoder and format fields and
 * the session timestamp. startRecord and resumeRecord each set up a recorder, then prepare and
 * start it on a new path added to fileList. Pause and stop both end the current segment by
 * stopping and releasing the recorder, so a paused session becomes a series of separate files.
 * recordState decides which transitions take effect.
 */
package service.media;

import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class MediaRecorderCls {
    private static String TAG = "MediaRecorderCls";

    /**
     * setOptions reads the "AudioSource" key twice, first as an int and then as a name, and a
     * recognised name wins.
     */
    public static int AUDIO_SOURCE = MediaRecorder.AudioSource.DEFAULT;

    public static int AUDIO_ENCODER = MediaRecorder.AudioEncoder.AAC;

    /**
     * 640000 bits per second until setOptions runs, which defaults it to 64000.
     */
    public static int AUDIO_BITRATE = 640 * 1000;

    /**
     * Number of audio channels to use.
     */
    public static int AUDIO_CHANNELS = 1;

    public static int AUDIO_SAMPLING_RATE = 16000;

    /**
     * setOptions sets each container together with its file extension; an unknown format string
     * leaves both unchanged.
     */
    public static int AUDIO_FORMAT = MediaRecorder.OutputFormat.MPEG_4;

    public enum RECORD_STATE {
        START,
        PAUSE,
        STOP
    }

    // 录音文件
    private ArrayList<String> fileList = new ArrayList<>();
    /**
     * Null until setOptions matches a format name.
     */
    private String fileExtension;
    private String filePath;
    private String fileName;
    private String lastFilePath;
    private MediaRecorder mMediaRecorder;
    //系统声音录音授权
    private int currentResultCode = 0;
    private Intent resultData = null;
    private String audioSaveDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/recorder/";

    /**
     * START only after prepare and start succeed; pause and stop set it before the recorder is
     * released.
     */
    private RECORD_STATE recordState = RECORD_STATE.STOP;

    private MediaRecorderCls() {
    }


    /**
     * 单例模式，静态类实现
     */
    private static class MediaRecorderHolder {
        /**
         * Created the first time getInstance loads the holder class.
         */
        private static MediaRecorderCls instance = new MediaRecorderCls();
    }

    public static MediaRecorderCls getInstance() {
        return MediaRecorderHolder.instance;
    }

    /**
     * Appends "/recorder/" to the given directory, so only paths built after this call use the new
     * directory.
     */
    public void setBaseDir(String baseDir) {
        audioSaveDir = baseDir + "/recorder/";
        FileUtils.createOrExistsDir(audioSaveDir);
        Log.i(TAG, "setBaseDir: audioSaveDir=" + audioSaveDir);
    }

    /**
     * Missing keys fall back to their defaults. Unknown encoder or source names keep the values
     * already set.
     */
    public void setOptions(Bundle params) {
        fileName = DateFormat.format("yyyyMMddHHmmss", Calendar.getInstance(Locale.CHINA)).toString();
        AUDIO_SOURCE = params.getInt("AudioSource", MediaRecorder.AudioSource.DEFAULT);
        AUDIO_CHANNELS = params.getInt("numberOfChannels", 1);
        AUDIO_SAMPLING_RATE = params.getInt("sampleRate", 16000);
        AUDIO_BITRATE = params.getInt("bitRate", 64000);
        String format = params.getString("format", "MPEG_4");
        switch (format) {
            case "AAC_ADTS":
                AUDIO_FORMAT = MediaRecorder.OutputFormat.AAC_ADTS;
                fileExtension = ".aac";
                break;
            case "AMR_NB":
                AUDIO_FORMAT = MediaRecorder.OutputFormat.AMR_NB;
                fileExtension = ".amr";
                break;
            case "AMR_WB":
                AUDIO_FORMAT = MediaRecorder.OutputFormat.AMR_WB;
                fileExtension = ".amr";
                break;
            case "MPEG_4":
                AUDIO_FORMAT = MediaRecorder.OutputFormat.MPEG_4;
                fileExtension = ".m4a";
                break;
            case "THREE_GPP":
                AUDIO_FORMAT = MediaRecorder.OutputFormat.THREE_GPP;
                fileExtension = ".3gp";
                break;
            case "OGG":
                AUDIO_FORMAT = MediaRecorder.OutputFormat.OGG;
                fileExtension = ".ogg";
                break;
            case "WEBM":
                AUDIO_FORMAT = MediaRecorder.OutputFormat.WEBM;
                fileExtension = ".webm";
                break;
        }
        String encoder = params.getString("encoder", "AAC");
        switch (encoder) {
            case "AAC":
                AUDIO_ENCODER = MediaRecorder.AudioEncoder.AAC;
                break;
            case "AMR_NB":
                AUDIO_ENCODER = MediaRecorder.AudioEncoder.AMR_NB;
                break;
            case "AMR_WB":
                AUDIO_ENCODER = MediaRecorder.AudioEncoder.AMR_WB;
                break;
        }
        // This name-based read runs after the integer read above, so a recognised name decides the
        // final source.
        String source = params.getString("AudioSource", "DEFAULT");
        switch (source) {
            case "DEFAULT":
                AUDIO_SOURCE = MediaRecorder.AudioSource.DEFAULT;
                break;
            case "CAMCORDER":
                AUDIO_SOURCE = MediaRecorder.AudioSource.CAMCORDER;
                break;
            case "VOICE_CALL":
                AUDIO_SOURCE = MediaRecorder.AudioSource.VOICE_CALL;
                break;
            case "MIC":
                AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;
                break;
            case "VOICE_DOWNLINK":
                AUDIO_SOURCE = MediaRecorder.AudioSource.VOICE_DOWNLINK;
                break;
            case "VOICE_RECOGNITION":
                AUDIO_SOURCE = MediaRecorder.AudioSource.VOICE_RECOGNITION;
                break;
            case "VOICE_UPLINK":
                AUDIO_SOURCE = MediaRecorder.AudioSource.VOICE_UPLINK;
                break;
            case "VOICE_COMMUNICATION":
                AUDIO_SOURCE = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
                break;
        }
        currentResultCode = params.getInt("resultCode", 0);
        resultData = params.getParcelable("resultData");
    }

    /**
     * Setter order follows MediaRecorder's state machine: the source must be set before the output
     * format, and the format before the encoder. The output file must be set before prepare.
     * Failures are only logged, so recordState and the added path stay as they were.
     */
    public void startRecord() {
        lastFilePath = "";
        fileList.clear();
        if (mMediaRecorder == null) {
            mMediaRecorder = new MediaRecorder();
        }
        try {
            mMediaRecorder.setAudioSource(AUDIO_SOURCE);
            mMediaRecorder.setAudioChannels(AUDIO_CHANNELS);
            mMediaRecorder.setAudioSamplingRate(AUDIO_SAMPLING_RATE);
            mMediaRecorder.setAudioEncodingBitRate(AUDIO_BITRATE);
            mMediaRecorder.setOutputFormat(AUDIO_FORMAT);
            mMediaRecorder.setAudioEncoder(AUDIO_ENCODER);
            // For MPEG_4 the first segment is audioSaveDir + fileName + "-0.m4a".
            filePath = audioSaveDir + fileName + "-" + fileList.size() + fileExtension;
            fileList.add(filePath);
            mMediaRecorder.setOutputFile(filePath);
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            recordState = RECORD_STATE.START;
            Log.i(TAG, "MediaRecorder start");
        } catch (IllegalStateException e) {
            Log.i(TAG, "call startAmr(File mRecAudioFile) failed!" + e.getMessage());
        } catch (IOException e) {
            Log.i(TAG, "call startAmr(File mRecAudioFile) failed!" + e.getMessage());
        }
    }

    /**
     * 暂停录音
     */
    public void pauseRecord() {
        // Pausing stops and releases the recorder entirely, so the segment is finished as a
        // complete file.
        if (recordState == RECORD_STATE.START) {
            recordState = RECORD_STATE.PAUSE;
            releaseRecorder();
            Log.i(TAG, "MediaRecorder pause");
        }
    }

    /**
     * 恢复录音
     */
    public void resumeRecord() {
        // Builds a fresh recorder because pause released the old one. The segment index is the
        // list size, so after one pause it is "-1".
        if (recordState == RECORD_STATE.PAUSE) {
            if (mMediaRecorder == null) {
                mMediaRecorder = new MediaRecorder();
            }
            try {
                mMediaRecorder.setAudioSource(AUDIO_SOURCE);
                mMediaRecorder.setAudioChannels(AUDIO_CHANNELS);
                mMediaRecorder.setAudioSamplingRate(AUDIO_SAMPLING_RATE);
                mMediaRecorder.setAudioEncodingBitRate(AUDIO_BITRATE);
                mMediaRecorder.setOutputFormat(AUDIO_FORMAT);
                mMediaRecorder.setAudioEncoder(AUDIO_ENCODER);
                filePath = audioSaveDir + fileName + "-" + fileList.size() + fileExtension;
                fileList.add(filePath);
                mMediaRecorder.setOutputFile(filePath);
                mMediaRecorder.prepare();
                mMediaRecorder.start();
                recordState = RECORD_STATE.START;
                Log.i(TAG, "MediaRecorder resume");
            } catch (IllegalStateException e) {
                Log.i(TAG, "call startAmr(File mRecAudioFile) failed!" + e.getMessage());
            } catch (IOException e) {
                Log.i(TAG, "call startAmr(File mRecAudioFile) failed!" + e.getMessage());
            }
        }
    }

    /**
     * stop() throws a RuntimeException when the recorder captured no valid data. In that case the
     * recorder is reset and released, and the partial file is deleted. It expects mMediaRecorder
     * to be non-null, and it clears filePath on both paths.
     */
    private void releaseRecorder() {
        try {
            mMediaRecorder.stop();
            mMediaRecorder.release();
            mMediaRecorder = null;
            filePath = "";
        } catch (RuntimeException e) {
            Log.e(TAG, e.toString());
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
            File file = new File(filePath);
            if (file.exists())
                file.delete();
            filePath = "";
        }
    }

    /**
     * From PAUSE the recorder is already released, so only the state changes.
     */
    public void stopRecord() {
        if (recordState == RECORD_STATE.START) {
            recordState = RECORD_STATE.STOP;
            releaseRecorder();
        } else if (recordState == RECORD_STATE.PAUSE) {
            recordState = RECORD_STATE.STOP;
        }
    }

    /**
     * Returns the live list that startRecord clears, not a copy.
     */
    public ArrayList<String> getFileList() {
        return fileList;
    }
}
