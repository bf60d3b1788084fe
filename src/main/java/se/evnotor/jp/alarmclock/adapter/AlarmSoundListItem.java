package se.evnotor.jp.alarmclock.adapter;

import android.net.Uri;

/**
 * One row of the sound picker: an id, a title and the sound's Uri (null for "no sound" and for
 * the "add tone" row, which has id -1).
 */
public class AlarmSoundListItem {

    private long mId;
    private String mTitle;
    private Uri mUri;

    public AlarmSoundListItem(long id, String title, Uri uri) {
        mId = id;
        mTitle = title;
        mUri = uri;
    }

    public long getID() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public Uri getUri() {
        return mUri;
    }
}
