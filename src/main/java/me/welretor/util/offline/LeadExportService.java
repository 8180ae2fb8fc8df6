/*
 * Writes every lead in the leads table into an Excel .xls workbook in the public Downloads/Leads
 * folder, newest scan first, one row per lead under a title row. The IntentService worker builds
 * the sheet with jxl while updateNotification keeps the service in the foreground with a progress
 * notification refreshed after each row. On success the progress notification is removed and a
 * separate notification opens the file; on a write or I/O error a toast is shown on the main
 * thread instead. Nothing happens when external storage is not writable.
 */
package me.welretor.util.offline;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import me.welretor.R;
import me.welretor.db.tables.LeadsTable;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.ui.phone.LeadListFragmentActivity;
import me.welretor.util.StorageUtils;

public class LeadExportService extends IntentService {

    private static final String STORAGE_DIR = "/Leads/";
    private static final String SERVICE_TAG = "ExportLeadService";
    private static final String LEADS = "LEADS";
    private static final int NOTIFICATION_ID = 1000;
    /**
     * Kept apart from NOTIFICATION_ID, the id of the foreground progress notification.
     */
    private static final int _EXPORT_COMPLETED_NOTIFICATION_ID = NOTIFICATION_ID + 1;
    /**
     * Number of leads in the cursor, used as the maximum of the progress bar; it is 0 until the
     * cursor has been counted.
     */
    private int mRowsCount;


    public LeadExportService() {
        super(SERVICE_TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        ContentResolver cr = getContentResolver();

        if (StorageUtils.isExternalStorageWriteAvailable()) {
            File pathFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + STORAGE_DIR);
            try {

                // mkdir creates only the last path segment and returns false without throwing when
                // it already exists.
                pathFile.mkdir();

                // The column indices read below depend on the order of ILeadsQuery.PROJECTION.
                Cursor cursor = cr.query(LeadsTable.CONTENT_URI, UtilCursor.ILeadsQuery.PROJECTION, null, null, "lead_scanned_at DESC ");

                File file = new File(pathFile, createLeadFileName());
                WritableWorkbook workbook = Workbook.createWorkbook(file);
                WritableSheet sheet = workbook.createSheet("Leads", 0);

                // x is the column and y the sheet row; row 0 holds the titles, so leads start at
                // row 1.
                int x = 0;
                int y = 0;

                updateNotification(y);

                createTitleRowInWorkSheet(sheet);
                y++;

                mRowsCount = cursor.getCount();

                while (cursor.moveToNext()) {
                    x = 0;

                    // The nine cells must stay in the order of the titles in
                    // createTitleRowInWorkSheet: cursor column 5 goes under Identifier, 12 under
                    // Scanned Data, 9 under Lead User Id, and so on through 11 under Email.
                    createAndAddLabel(x++, y, cursor.getString(5), sheet);
                    createAndAddLabel(x++, y, cursor.getString(12), sheet);
                    createAndAddLabel(x++, y, cursor.getString(9), sheet);

                    createAndAddLabel(x++, y, cursor.getString(1), sheet);
                    createAndAddLabel(x++, y, cursor.getString(2), sheet);
                    createAndAddLabel(x++, y, cursor.getString(8), sheet);

                    createAndAddLabel(x++, y, cursor.getString(20), sheet);
                    createAndAddLabel(x++, y, cursor.getString(7), sheet);
                    createAndAddLabel(x++, y, cursor.getString(11), sheet);

                    y++;

                    updateNotification(y);

                }

                // The file is complete only after write and close, and the completion notification
                // is shown after both.
                workbook.write();
                workbook.close();

                stopForeground(true);
                makeCompletedNotification(file);

            } catch (RowsExceededException e) {
                showErrorMessageAndQuit(getString(R.string.failed_to_export_leads));
                Log.e("LeadsExportService", e.getMessage(), e);

            } catch (WriteException e) {
                showErrorMessageAndQuit(getString(R.string.failed_to_export_leads));
                Log.e("LeadsExportService", e.getMessage(), e);
            } catch (IOException e) {
                showErrorMessageAndQuit(getString(R.string.failed_to_export_leads));
                Log.e("LeadsExportService", e.getMessage(), e);
            }
        }
    }

    /**
     * A Toast needs a looper thread, so the message is posted to the main looper from the worker
     * thread; stopForeground then drops the progress notification.
     */
    private void showErrorMessageAndQuit(final String msg) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
        stopForeground(true);
    }

    private void makeCompletedNotification(File file) {
        // make intent to launch file
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.ms-excel");

        final PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(), 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext());
        builder.setContentTitle(getString(R.string.leads_exported))
                .setContentText(file.getName())
                .setSmallIcon(R.drawable.notifications_icon)
                .setTicker(getString(R.string.leads_exported))
                .setContentIntent(contentIntent);

        Notification notification = builder.build();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        notificationManager.notify(_EXPORT_COMPLETED_NOTIFICATION_ID, notification);
    }

    private void createTitleRowInWorkSheet(WritableSheet sheet) throws RowsExceededException, WriteException {


        createAndAddLabel(0, 0, "Identifier", sheet);
        createAndAddLabel(1, 0, "Scanned Data", sheet);
        createAndAddLabel(2, 0, "Lead User Id", sheet);
        createAndAddLabel(3, 0, "First Name", sheet);
        createAndAddLabel(4, 0, "Last Name", sheet);
        createAndAddLabel(5, 0, "Title", sheet);
        createAndAddLabel(6, 0, "Company", sheet);
        createAndAddLabel(7, 0, "Image", sheet);
        createAndAddLabel(8, 0, "Email", sheet);

    }

    /**
     * The jxl Label takes the column first, then the row.
     */
    private void createAndAddLabel(int x, int y, String data, WritableSheet sheet) throws RowsExceededException, WriteException {
        Label label = new Label(x, y, data);
        sheet.addCell(label);
    }

    private String createLeadFileName() {

        // The second plus is a unary plus on the number; the timestamp is in whole seconds, e.g.
        // 1234567890123 ms gives LEADS1234567890.xls, so two exports within one second get the
        // same name.
        return LEADS + +System.currentTimeMillis() / 1000L + ".xls";
    }

    /**
     * Calling startForeground again with the same id replaces the notification in place, which is
     * how the progress bar advances; tapping it opens the lead list.
     */
    private void updateNotification(int progress) {

        Intent activityFeedIntent = new Intent(getApplicationContext(), LeadListFragmentActivity.class);

        final PendingIntent intent = PendingIntent.getActivity(getBaseContext(), 0, activityFeedIntent, Intent.FLAG_ACTIVITY_NEW_TASK);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext());
        builder.setContentTitle(getString(R.string.exporting_leads))
                .setContentText(getString(R.string.exporting_leads_progress_text, progress, mRowsCount))
                .setSmallIcon(R.drawable.notifications_icon)
                .setProgress(mRowsCount, progress, false)
                .setTicker(getString(R.string.exporting_leads))
                .setContentIntent(intent);

        Notification notification = builder.build();
        startForeground(NOTIFICATION_ID, notification);


    }
}
