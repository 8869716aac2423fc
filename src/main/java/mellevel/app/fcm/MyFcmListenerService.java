/*
 * Turns incoming Firebase Cloud Messaging data messages into local effects. onMessageReceived
 * reads the type, title and message fields from the data map and picks a handler: a notification
 * that opens MainActivity, a status write to the local task table, or a saved wallet amount
 * followed by a notification. Messages from the global topic, or with no sender, skip the type
 * check and always become a notification. Each notification carries the is_from_notification
 * extra, which HomeFragment reads to skip its automatic offer fetch.
 */
package mellevel.app.fcm;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import mellevel.app.activity.MainActivity;
import mellevel.app.app.MyApplication;
import mellevel.app.data.TaskDbHandler;

import java.util.Map;

public class MyFcmListenerService extends FirebaseMessagingService {

    private final String TAG = MyFcmListenerService.class.getSimpleName();

    final String keyType = "type";
    final String keyTitle = "title";
    final String keyMessage = "message";
    final String keyAmount = "amount";
    final String keyTaskId = "task_id";

    /**
     * Values of the "type" field in the data payload. Only 0, 1 and 2 have a case below; any other
     * value, including "3", or no type at all, does nothing.
     */
    final String typeGeneral = "0";
    final String typeTaskComplete = "1";
    final String typeWalletUpdate = "2";
    final String typeReserved = "3";

    /**
     * Builds the tap action for every notification here: MainActivity with is_from_notification
     * set to true, and with CLEAR_TASK plus NEW_TASK so any existing task is cleared and
     * MainActivity starts fresh.
     */
    private Intent getDefaultIntent() {
        Intent defaultIntent = new Intent(getApplicationContext(), MainActivity.class);
        defaultIntent.putExtra("is_from_notification",
                true);
        defaultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return defaultIntent;
    }

    private void handleGeneralType(String title, String message) {
        MyApplication.getInstance().getNotificationUtil()
                .showNotificationMessage(title, message, getDefaultIntent());
    }

    private void handleTaskCompleteType(long taskId) {

        TaskDbHandler dbHandler=new TaskDbHandler(getApplicationContext());
        // Writes status code 2 for the given task id through a new TaskDbHandler on the
        // application context.
        dbHandler.updateStatus(taskId,2);
    }

    private void handleWalletUpdate(float amount,String title,String message) {
        // The amount is saved first; the notification then goes through the same path as general
        // messages.
        MyApplication.getInstance().getPrefManager().setWalletAmount(amount);
        handleGeneralType(title,message);
    }

    private void handleMessage(String message){

        MyApplication.getInstance().getAppUpdateAndMessageUtil().showAlertDialog(message,false);
    }



    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        final String from = remoteMessage.getFrom();
        Map<String,String> data=remoteMessage.getData();
        String type=data.get(keyType);
        String title=data.get(keyTitle);
        String message=data.get(keyMessage);

        // For example, a type "1" message sent to /topics/global only shows a notification and
        // leaves the task table untouched.
        if (from == null || from.startsWith("/topics/global"))
            handleGeneralType(title,message);
        else if (type != null)
            switch (type){
                case typeTaskComplete:
                    // task_id must be present and numeric, or Long.parseLong throws.
                    handleTaskCompleteType(Long.parseLong(data.get(keyTaskId)));
                    break;
                case typeWalletUpdate:
                    // amount must be present and a valid float, or Float.parseFloat throws.
                    handleWalletUpdate(Float.parseFloat(data.get(keyAmount)),title,message);
                    break;
                case typeGeneral:
                    handleGeneralType(title,message);
                    break;
            }
    }

}
