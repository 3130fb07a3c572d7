/*
 * Builds its layout in code: a selectable text view filled with DiagnosticsHelper's diagnostic
 * text, and a button that asks DiagnosticsHelper to e-mail the logs and diagnostics.
 */
package valmeMex.valmeMex.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import valmeMex.valmeMex.helpers.DiagnosticsHelper;

/**
 * Shows the diagnostic information and sends it, with the log file, by e-mail.
 */
public class DiagnosticsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView info = new TextView(this);
        // Selectable so the user can copy the text.
        info.setTextIsSelectable(true);
        // The text is computed once in onCreate and is not refreshed while the screen is open.
        info.setText(DiagnosticsHelper.getAllDiagnosticInfoAsString(this));
        layout.addView(info);
        Button send = new Button(this);
        send.setText("Send by e-mail");
        send.setOnClickListener(v -> DiagnosticsHelper.sendEmailWithLogsAndDiagnosticInfo(this));
        layout.addView(send);
        setContentView(layout);
    }
}
