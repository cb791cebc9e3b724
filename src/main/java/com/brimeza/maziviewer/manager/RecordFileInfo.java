/*
 * Describes one recorded file by type, start and stop time, and size, and prints it as a single
 * text line for logs.
 */
package com.brimeza.maziviewer.manager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class RecordFileInfo {

    public static final int RECORD_FILE_UNKNOWN = 0;
    
    public static final int RECORD_FILE_MANUAL = 1;
    
    public static final int RECORD_FILE_TIME = 2;
    
    public static final int RECORD_FILE_MOTION = 4;
    
    public static final int RECORD_FILE_ALARM = 8;
    
    /**
     * The type values are single bits (1, 2, 4, 8), and this value sets the low eight bits, so it
     * can act as a mask covering every type.
     */
    public static final int RECORD_FILE_ALL = 0xFF;
    
    
    /**
     * Locale.US keeps the digits ASCII whatever the device locale is; the pattern gives
     * millisecond precision.
     */
    static final SimpleDateFormat timeFormat = 
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    
    public Calendar startTime = null;
    
    public Calendar stopTime = null;
    
    public int fileType = 0;
    
    public long fileSize = 0;
    
    
    
    @Override
    public String toString() {
        
        StringBuilder builder = new StringBuilder();
        
        // Only exact single-type values get a name; a combined value such as 3 (manual plus time)
        // or 0xFF prints RECORD_FILE_UNKNOWN.
        switch (this.fileType) {
        case RECORD_FILE_MANUAL:
            builder.append("RECORD_FILE_MANUAL ");
            break;
        case RECORD_FILE_TIME:
            builder.append("RECORD_FILE_TIME ");
            break;
        case RECORD_FILE_MOTION:
            builder.append("RECORD_FILE_MOTION ");
            break;
        case RECORD_FILE_ALARM:
            builder.append("RECORD_FILE_ALARM ");
            break;
        default:
            builder.append("RECORD_FILE_UNKNOWN ");
            break;
        }
        
        // A missing time prints as null, so the line can be built before both times are set.
        if (null == this.startTime) {
            builder.append("null");
        } else {
            builder.append(timeFormat.format(this.startTime.getTime()));
        }
        
        builder.append(" ==> ");
        
        if (null == this.stopTime) {
            builder.append("null");
        } else {
            builder.append(timeFormat.format(this.stopTime.getTime()));
        }
        
        builder.append(" ").append(this.fileSize).append("bytes");
        
        return builder.toString();
    }
    
    
}
