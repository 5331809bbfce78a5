/*
 * Holds the app's server locations and name, plus two helpers that build and show a titled message
 * dialog with one OK button. One helper ends the process when OK is pressed; the other only closes
 * the dialog.
 */
package tj.agroinform.vineyard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class Utils {

    /**
     * Points at the update descriptor kept under SERVER_ADDRESS.
     */
    public static final String SERVER_UPDATE_XML_FILE = "http://orchard-portal.example/mmarketprices/android/a_to_z/vineyard/update.xml";
    public static final String SERVER_ADDRESS = "http://orchard-portal.example/mmarketprices/android/a_to_z/vineyard";
    public static final String APP_NAME = "Vineyard";

    /**
     * With cancelable set to false, back and outside taps do not close the dialog, so OK, which
     * exits, is the only way out.
     */
    public static void showSimpleAlertDialogOKButtonWithExit(final Context context, String title, String msg, boolean cancelable){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder
                .setMessage(msg)
                .setCancelable(cancelable)
                .setTitle(title)
                .setPositiveButton("OK", new DialogInterface.OnClickListener(){
                    public void onClick (DialogInterface dialog, int id){
                        // Ends the whole process, not just the current activity.
                        System.exit(0);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public static void showSimpleAlertDialogOKButtonWithoutExit(final Context context, String title, String msg, boolean cancelable){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder
                .setMessage(msg)
                .setCancelable(cancelable)
                .setTitle(title)
                .setPositiveButton("OK", new DialogInterface.OnClickListener(){
                    // Empty on purpose: the positive button already dismisses the dialog after the
                    // click.
                    public void onClick (DialogInterface dialog, int id){

                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

}
