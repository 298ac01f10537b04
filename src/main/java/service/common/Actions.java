/*
 * Holds the broadcast action strings the recording service sends; receivers filter on them for
 * file lists and for stop and pause completion.
 */
package service.common;

public class Actions {
    public static final String FILENAME_ACTION = "com.deepblueai.metamind.FILENAME_ACTION";
    public static final String RECORD_STOP_ACTION = "com.deepblueai.metamind.RECORD_STOP";
    public static final String RECORD_PAUSE_ACTION = "com.deepblueai.metamind.RECORD_PAUSE";
}
