/*
 * Shows the app update prompt. It inflates the message_popup layout into an AlertDialog, fills in
 * the message, and wires the two buttons; Update Now sends the user to this app's store listing.
 * The constructor's context is used to inflate the layout, build the dialog and start the store
 * activity, so it has to be one that can host a dialog, such as an Activity.
 */
package mellevel.app.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import mellevel.app.R;

public class AppUpdateAndMessageUtil {
    Context context ;

    public AppUpdateAndMessageUtil(Context context) {
        this.context = context ;
    }



    /**
     * Shows the update prompt with the given message. Update Now opens the store. With forceUpdate
     * the later button is hidden and the dialog cannot be dismissed by back or an outside tap.
     */
    public void showAlertDialog(String message, final boolean forceUpdate ){
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View promptView = layoutInflater.inflate(R.layout.message_popup, null);
        // The dialog is created before the listeners are set so that the anonymous listeners can
        // capture it as a final local and dismiss it.
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        TextView messageText = (TextView) promptView.findViewById(R.id.id_message);
        final Button negativeButton = (Button) promptView.findViewById(R.id.negative_button);
        Button positiveButton = (Button) promptView.findViewById(R.id.positive_button);

        if(forceUpdate){
            // INVISIBLE hides the later button but keeps its space in the layout, so the Update
            // Now button stays where it was.
            negativeButton.setVisibility(View.INVISIBLE);
            positiveButton.setText("Update Now");
            alertDialog.setCancelable(false);
        }else{
            negativeButton.setVisibility(View.VISIBLE);
            positiveButton.setText("Update Now");
        }

        messageText.setText(message);



        // The later button only closes the dialog and does nothing else.
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final String appPackageName = context.getApplicationContext().getPackageName();
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });
        // The inflated view becomes the dialog's whole content and is attached before show().
        alertDialog.setView(promptView);

        alertDialog.show();
    }

}
