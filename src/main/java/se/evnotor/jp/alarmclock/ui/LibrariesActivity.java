package se.evnotor.jp.alarmclock.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.data.DataModel;

/**
 * Lists the open-source libraries the app uses, with their licences (string array
 * R.array.libraries). Opened from About.
 */
public class LibrariesActivity extends AppCompatActivity {

    private static final String TAG = "LibrariesActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView, like the other settings screens.
        setTheme(DataModel.getDataModel().getSettingsTheme());
        setContentView(R.layout.activity_libraries);

        ListView librariesList = findViewById(R.id.libraries_list);
        librariesList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.libraries)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
