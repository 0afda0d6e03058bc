/*
 * Turns rows of the notifications cursor into NotificationRecord objects for a Leanback
 * CursorObjectAdapter. bind delegates to the static toNotification, which looks up its own column
 * indices on each call, so it works on any cursor with the same columns. Timestamps are parsed
 * with the pattern NotificationDatabase supplies, and blob columns are decoded into bitmaps. A
 * failure while reading leaves the later fields unset instead of throwing.
 */
package de.zenrotec.smarttv.leanback;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.zenrotec.smarttv.notifications.NotificationHelper;
import de.zenrotec.smarttv.notifications.database.NotificationDatabase;
import de.zenrotec.smarttv.server.model.NotificationRecord;

import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.util.Date;

public final class NotificationCursorMapper extends androidx.leanback.database.CursorMapper
{
    private int idIndex;
    private int timestampIndex;
    private int imageIndex;
    private int detailsIndex;
    private int logoIndex;
    private int appIndex;
    private int tagIndex;
    private int packageIndex;
    private int contentIndex;
    private int titleIndex;

    public NotificationCursorMapper()
    {
    }

    @Override
    public final void bindColumns(Cursor cursor)
    {
        timestampIndex = cursor.getColumnIndexOrThrow("timestamp");
        titleIndex = cursor.getColumnIndexOrThrow("title");
        detailsIndex = cursor.getColumnIndexOrThrow("details");
        contentIndex = cursor.getColumnIndexOrThrow("content");
        tagIndex = cursor.getColumnIndexOrThrow("tag");
        packageIndex = cursor.getColumnIndexOrThrow("package");
        appIndex = cursor.getColumnIndexOrThrow("app");
        logoIndex = cursor.getColumnIndexOrThrow("logo");
        imageIndex = cursor.getColumnIndexOrThrow("image");
        idIndex = cursor.getColumnIndexOrThrow("_id");
    }

    @Override
    public final Object bind(Cursor cursor)
    {
        return toNotification(cursor);
    }

    /**
     * The index lookups sit outside both try blocks, so a cursor missing one of these columns
     * makes this method throw rather than return a partly filled record.
     */
    public static NotificationRecord toNotification(Cursor cursor)
    {
        int timestampIndex = cursor.getColumnIndexOrThrow("timestamp");
        int titleIndex = cursor.getColumnIndexOrThrow("title");
        int detailsIndex = cursor.getColumnIndexOrThrow("details");
        int contentIndex = cursor.getColumnIndexOrThrow("content");
        int tagIndex = cursor.getColumnIndexOrThrow("tag");
        int packageIndex = cursor.getColumnIndexOrThrow("package");
        int logoIndex = cursor.getColumnIndexOrThrow("logo");
        int imageIndex = cursor.getColumnIndexOrThrow("image");
        int idIndex = cursor.getColumnIndexOrThrow("_id");

        NotificationRecord notificationRecord = new NotificationRecord();
        // A missing, empty or unparsable timestamp is ignored and leaves date null and createdAt
        // at its default. The date is parsed twice, so createdAt is the epoch-millisecond form of
        // the same date.
        try
        {
            notificationRecord.date = parseDate(cursor.getString(timestampIndex));
            notificationRecord.createdAt = parseDate(cursor.getString(timestampIndex)).getTime();
        } catch (Exception ex)
        {
        }
        // Fields are read in order, so if one read throws, the fields set before it keep their
        // values and the rest stay at their defaults. The error is logged and the partial record
        // is still returned.
        try
        {
            // category receives the row's _id, title receives the package column, and both label
            // and key receive the tag column.
            notificationRecord.category = cursor.getInt(idIndex);
            notificationRecord.subtitle = cursor.getString(titleIndex);
            notificationRecord.text = cursor.getString(detailsIndex);
            notificationRecord.info = cursor.getString(contentIndex);
            notificationRecord.title = cursor.getString(packageIndex);
            notificationRecord.label = cursor.getString(tagIndex);
            notificationRecord.key = cursor.getString(tagIndex);

            notificationRecord.icon = decodeBitmap(cursor.getBlob(logoIndex));
            notificationRecord.setImage(decodeBitmap(cursor.getBlob(imageIndex)));

        } catch (Exception ex)
        {
            NotificationHelper.logError("Exception in getNotificationFromCursor", ex);
        }

        return notificationRecord;
    }

    /**
     * A null or zero-length blob gives null without decoding, and BitmapFactory also returns null
     * when the bytes are not a decodable image.
     */
    private static Bitmap decodeBitmap(byte[] bytes)
    {
        if (bytes != null && bytes.length > 0)
        {
            return BitmapFactory.decodeStream(new ByteArrayInputStream(bytes));
        } else
        {
            return null;
        }
    }

    /**
     * Empty input becomes a ParseException, so the caller's single catch handles it like an
     * unparsable string. The pattern is fetched on each call, so it always matches the one
     * NotificationDatabase currently reports.
     */
    private static Date parseDate(String timestamp)
        throws ParseException
    {
        if (timestamp == null || timestamp.length() <= 0)
        {
            throw new ParseException("Null value", 0);
        }
        return org.apache.commons.lang3.time.DateUtils.parseDate(timestamp, NotificationDatabase.getTimestampFormat().getPattern());
    }
}
