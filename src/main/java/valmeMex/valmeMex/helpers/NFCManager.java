package valmeMex.valmeMex.helpers;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import org.json.JSONArray;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads NDEF tags through foreground dispatch: while a scan is in progress, tags go to the intent the
 * activity hands in.
 */
public class NFCManager {

    private static final NFCManager INSTANCE = new NFCManager();

    private boolean scanInProgress;

    public static NFCManager getInstance() {
        return INSTANCE;
    }

    public boolean isNdefScanInProgress() {
        return scanInProgress;
    }

    public void startNdefScan(Activity activity, Intent intent, int requestCode) {
        // Mutable: the system adds the tag and its NDEF messages to the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, requestCode, intent, PendingIntent.FLAG_MUTABLE);
        NfcAdapter.getDefaultAdapter(activity).enableForegroundDispatch(activity, pendingIntent, null, null);
        scanInProgress = true;
    }

    public void stopNdefScan(Activity activity) {
        NfcAdapter.getDefaultAdapter(activity).disableForegroundDispatch(activity);
        scanInProgress = false;
    }

    /**
     * @return a JSON array of the records' contents (text records as their text, URI records as the
     * URI, others as their payload in UTF-8), "no records" when the tag holds none, or "error"
     */
    public String getRecordsFromIntent(Intent intent) {
        try {
            Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (messages == null) {
                return "no records";
            }
            JSONArray records = new JSONArray();
            for (Parcelable message : messages) {
                for (NdefRecord record : ((NdefMessage) message).getRecords()) {
                    byte[] payload = record.getPayload();
                    Uri uri = record.toUri();
                    if (uri != null) {
                        records.put(uri.toString());
                    } else if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
                        // Status byte: bit 7 set for UTF-16, low 6 bits the length of the language code that follows.
                        int start = 1 + (payload[0] & 0x3F);
                        records.put(new String(payload, start, payload.length - start,
                                (payload[0] & 0x80) == 0 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16));
                    } else if (record.getTnf() != NdefRecord.TNF_EMPTY) {
                        records.put(new String(payload, StandardCharsets.UTF_8));
                    }
                }
            }
            return records.length() == 0 ? "no records" : records.toString();
        } catch (RuntimeException e) {
            Logger.logDebugException("failed to read NFC records", e);
            return "error";
        }
    }
}
