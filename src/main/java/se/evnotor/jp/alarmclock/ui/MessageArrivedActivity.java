/*
 * Activity that inflates its layout, flattens the action bar and reads a message id from the
 * launching intent, using 0 when the extra is missing.
 */
package se.evnotor.jp.alarmclock.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import se.evnotor.jp.alarmclock.R;

public class MessageArrivedActivity extends AppCompatActivity {

    /**
     * Key under which callers put the message id that onCreate reads.
     */
    public static final String INTENT_EXTRA_MESSAGE_ID = "inten_extra_message_id";

    private int messageId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_arrived);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0);
        }

        messageId = getIntent().getIntExtra(INTENT_EXTRA_MESSAGE_ID, 0);

        setLayout();

    }

    private void setLayout() {

    }

}
