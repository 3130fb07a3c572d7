/*
 * Sorts a link by its scheme prefix (mailto:, sms: or tel:) and passes it to an outside app
 * through an Android intent, or shares plain text through a chooser. The isX checks let a caller
 * pick the matching share method. Each share method catches ActivityNotFoundException, so a
 * missing handler app does not throw to the caller.
 */
package valmeMex.valmeMex.helpers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import valmeMex.valmeMex.R;

/**
 * {@link ShareManager} provides share methods for several implemented protocols
 */
public final class ShareManager {

    // DATA //
    private static final String SHARE_CHOOSER_TITLE = "Share";
    private static final String MAIL_PROTOCOL = "mailto:";
    private static final String TELEPHONE_PROTOCOL = "tel:";
    private static final String SMS_PROTOCOL = "sms:";


    // CONSTRUCTION //
    private ShareManager() {
    }

    /*     // SHARE     */

    public static boolean isMailtoUrl(String url) {
        // The prefix test is case-sensitive and needs a non-null url.
        return url.startsWith(MAIL_PROTOCOL);
    }

    public static void shareWithEmail(Context context, String to, String title, String content) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);

        String[] tos = to.split(",");
        intent.setData(Uri.parse(MAIL_PROTOCOL));
        intent.putExtra(Intent.EXTRA_EMAIL, tos);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, content);

        try {
            context.startActivity(Intent.createChooser(intent, SHARE_CHOOSER_TITLE));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static boolean isSmsUrl(String url) {
        return url.startsWith(SMS_PROTOCOL);
    }

    public static void shareWithSms(Context context, String sms) {
        // For "sms:123?body=Hi%20there", the destination is "123?body=Hi%20there", sendTo is "123"
        // and the decoded body is "Hi there". Every "sms:" in the string is removed, not just the
        // leading one.
        String destination = sms.replace(SMS_PROTOCOL, "");
        String[] destinationAndBody = destination.split("\\?");
        final String sendTo = destinationAndBody[0];
        // The limit of 2 keeps any later "body=" inside the message text. Without "body=", the
        // body is empty.
        String body = sms.contains("body=") ? sms.split("body=", 2)[1] : "";
        body = Uri.decode(body);

        Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", sendTo, null));
        sendIntent.putExtra("sms_body", body);

        try {
            context.startActivity(sendIntent);
        } catch (ActivityNotFoundException e) {
            // Unlike the other share methods, a missing handler here shows the user a toast
            // instead of only printing the trace.
            Toaster.displayToast("Sms messenger app not found. Can't send sms.");
        }

    }

    public static boolean isTelUrl(String url) {
        return url.startsWith(TELEPHONE_PROTOCOL);
    }

    public static void shareWithTelephone(Context context, String tel) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        // The whole string, including its "tel:" scheme, becomes the intent data for a view
        // action, not a call action.
        intent.setData(Uri.parse(tel));

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void shareWithAnyApp(Context context, String title, String content) {
        Intent sendIntent = new Intent();

        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sendIntent.putExtra(Intent.EXTRA_TEXT, content);

        try {
            // The chooser title comes from string resources, while shareWithEmail uses the fixed
            // "Share" constant.
            context.startActivity(Intent.createChooser(sendIntent, context.getResources().getString(R.string.share_with)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
