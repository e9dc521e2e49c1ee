package ru.ixvivik.library;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The current local date and time as text: "dd.MM.yyyy HH:mm:ss" with the date, "HH:mm:ss"
 * without it.
 */
public class DataTime {
    private final String m_Pattern;

    public DataTime(boolean with_date) {
        m_Pattern = with_date ? "dd.MM.yyyy HH:mm:ss" : "HH:mm:ss";
    }

    public String get_CurrentDataTime() {
        // A formatter per call, so that callers on any thread may share this object.
        return new SimpleDateFormat(m_Pattern, Locale.US).format(new Date());
    }
}
