/*
 * Receives Firebase Cloud Messaging pushes, saves each data-payload message as a service entry in
 * the local database, and shows one notification that opens NotifyActivity on a tab chosen from
 * the message type. onMessageReceived copies the data fields into instance fields, maps the type
 * to a title and a page index, and stores the row. It then hands the body to processNotification,
 * which reads page from the field, creates the channel and posts the notification. The fields
 * carry state between these steps and from one message to the next.
 */
package com.lorlavo.crystobol.utils.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lorlavo.crystobol.R;
import com.lorlavo.crystobol.activites.NotifyActivity;
import com.lorlavo.crystobol.utils.database.DBHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * These fields keep their values across messages handled by the same instance. Only a message
     * with a data payload refreshes them; page starts at 0 for each message.
     */
    public String amountToPay,paymentChannel,title,body,type,apiCode;
    public int page;
    /**
     * Built once when the service object is constructed, then reused for every message this
     * instance handles.
     */
    public DBHelper dbHelper=new DBHelper(this);

    @Override
    public void onNewToken(String refreshedToken) {

        sendRegistrationToServer(refreshedToken);

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Reset first, so a message whose type matches no known id, or that has no data payload at
        // all, opens NotifyActivity on page 0.
        page=0;
        if (remoteMessage.getData().size() > 0) {

            // Prefixing an empty string turns a missing key into the text "null" instead of a null
            // reference. The equals calls below therefore never throw, and a message without
            // "type" is stored with type "null".
            body=""+remoteMessage.getData().get("body");
            title=""+remoteMessage.getData().get("title");
            type=""+remoteMessage.getData().get("type");

            apiCode=""+remoteMessage.getData().get("api_code");
            amountToPay=""+remoteMessage.getData().get("amount_to_pay");
            paymentChannel=""+remoteMessage.getData().get("payment_channel");


                // Default title for an unmatched type, which keeps page 0. The checks are
                // independent ifs rather than else-ifs, so every one runs; with distinct resource
                // strings at most one matches.
                title="Crystobol";
                // page is the tab index handed to NotifyActivity
                if (type.equals(getString(R.string.service_id_credit_score))){

                    title="credit score";
                    page=4;

                }
                if (type.equals(getString(R.string.service_id_credit_report))){

                    title="credit report";
                    page=3;
                }
                if (type.equals(getString(R.string.service_id_company_report))){

                    title="company credit report";
                    page=0;

                }
                if (type.equals(getString(R.string.service_id_loan_balance_report))){

                    title="loan balance report";
                    page=0;
                }
                if (type.equals(getString(R.string.service_id_loan_balance_company_report))){

                    title="company loan balance report";
                    page=0;

                }
                if (type.equals(getString(R.string.service_id_coc))){

                    title="CRB Certificate";
                    page=5;

                }
                if (type.equals(getString(R.string.service_id_listing_status))){

                    title="Listing Status";
                    page=1;
                    if (apiCode.equals("1010")){
                        body=""+body;
                    }

                }
                if (type.equals(getString(R.string.service_id_listed_by))){

                    title="Listed By";
                    page=2;
                }
                if (type.equals(getString(R.string.service_id_cug))){

                    title="CUG";
                    page=0;

                }
                if (type.equals(getString(R.string.service_id_borrow_money))){

                    title="Borrow Money";
                    page=0;

                }
                // The stamp has a two-digit day, a short month name and a 12-hour clock with an
                // AM/PM marker, in the default locale. It is saved as text alongside the row.
                Date currentTime = Calendar.getInstance().getTime();
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MMM/yyyy hh:mm a");
                String currentDate = sdf.format(currentTime);
                // The title chosen above is only stored here; the visible notification uses the
                // app name as its title instead.
                dbHelper.insertService(title,type,body,apiCode,amountToPay,paymentChannel,currentDate);

                // This runs after the insert, so the row just added, which has code 1010, stays.
                // Rows stored earlier with the same type and code 1026 are removed.
                if (apiCode.equals("1010")){
                    dbHelper.deleteServiceByIdAndCode(type,"1026");
                }

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // A notification payload replaces body for display only, because the stored row
            // already holds the data body. Without either payload, body keeps the previous
            // message's value, or null on the first message.
            body = remoteMessage.getNotification().getBody();

        }

        processNotification(body);

    }
    /**
     * Shows text as the notification body. page must already be set, because it is read from the
     * field and not passed in.
     */
    private void processNotification(String text){
        Intent intent = new Intent(this, NotifyActivity.class);
        intent.putExtra("page",page);

        // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing NotifyActivity rather
        // than stacking a second copy on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With the same request code 0 each time, FLAG_CANCEL_CURRENT cancels the earlier pending
        // intent, so tapping delivers only the newest page value. FLAG_IMMUTABLE stops the
        // receiver from changing the extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        String app_name=getString(R.string.app_name);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
                .setSmallIcon(R.mipmap.logo)
                .setContentTitle(app_name)
                .setContentText(text)
                .setTicker(app_name)
                .setAutoCancel(true)
                .setSound(alarmSound)
                .setContentIntent(pendingIntent);

        // On API 26 and later the channel must exist before notify, or the system drops the
        // notification. Creating it again with the same id keeps the existing channel.
        createNotificationChannel();

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // The fixed id 0 means each push replaces the notification already on screen instead of
        // adding another one.
        notificationManager.notify(0, notificationBuilder.build());
    }

    private void createNotificationChannel() {

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String app_name=getString(R.string.app_name);
            // The channel description reuses the app name.
            String description = getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(getString(R.string.default_notification_channel_id), app_name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void sendRegistrationToServer(String refreshedToken) {

    }
}
