/*
 * Shows the activity_home_assistant layout and nothing more; the activity keeps no state and
 * registers no listeners.
 */
package se.evnotor.jp.alarmclock.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import se.evnotor.jp.alarmclock.R;

public class HomeAssistantActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_assistant);
    }
}
