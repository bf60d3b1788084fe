/*
 * Manages the MQTT topic subscriptions stored in SubscriptionsDatabase. A ListView shows each
 * subscription's title (or its topic when the title is empty), its topic and its QoS, and a
 * long-press context menu offers edit and delete. Both the floating button and the edit action go
 * through openNewSubscription, which builds one dialog whose OK handler either updates or adds a
 * row, sends the matching actions to the MQTT service and repopulates the list. listIds maps list
 * positions to database ids: populateListview fills it, the context menu reads it, and a delete
 * shifts it. The first successful add shows an information dialog until the user confirms it, and
 * that confirmation is stored under PREFS_SUBSCRIBE_INFO.
 */
package se.evnotor.jp.alarmclock.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.util.ArrayMap;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.evnotor.jp.alarmclock.AlarmClockApplication;
import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.alarms.MqttSettingsHandler;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.data.SubscriptionModel;
import se.evnotor.jp.alarmclock.database.SubscriptionsDatabase;

/**
 * A {@link AppCompatActivity} for subscribing to MQTT topics.
 * Displays all subscriptions in a list, with a context menu
 * to edit or delete a subscription.
 */
public class SubscribeActivity extends AppCompatActivity {

    private static final String TAG = SubscribeActivity.class.getCanonicalName();
    /**
     * Preference key; it is set to true only when the user presses OK on the MQTT service
     * information dialog, and it is read after each successful add.
     */
    public static final String PREFS_SUBSCRIBE_INFO = "subscribe_information";

    SimpleAdapter adapter;
    /**
     * Backing rows for the SimpleAdapter; each map holds the "title", "topic" and "qos" strings
     * that are bound to text1 to text3.
     */
    List<Map<String, String>> data = new ArrayList<>();
    /**
     * List position to database id, used by the context menu and the delete dialog.
     */
    ArrayMap<Integer, Integer> listIds = new ArrayMap<>();

    private ListView listView;

    private AlertDialog.Builder subscribeAlertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(DataModel.getDataModel().getSettingsTheme());
        setContentView(R.layout.activity_subscribe);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0);
        }
        FloatingActionButton fab = findViewById(R.id.subscribe_fab);
        // A null model opens the dialog in add mode with empty fields.
        fab.setOnClickListener(v -> openNewSubscription(null));

        init();

    }

    private void init() {
        listView = findViewById(R.id.subscribe_listview);
        // Long-pressing a row now opens the context menu built in onCreateContextMenu.
        registerForContextMenu(listView);
        populateListview();
    }

    private void openNewSubscription(@Nullable SubscriptionModel subModel) {
        // First alert dialog
        // The builder is kept in a field because createLayoutIncomingJson sets the positive button
        // and view on it. It must therefore be assigned before that call.
        subscribeAlertDialog = new AlertDialog.Builder(this);
        subscribeAlertDialog.setTitle(R.string.subscribe_alert_title);

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(100, 60, 100, 0);

        createLayoutIncomingJson(linearLayout, subModel);

        subscribeAlertDialog.setNegativeButton(R.string.settings_cancel, (dialogInterface, i) -> {});
        subscribeAlertDialog.show();
    }

    private void createLayoutForSubscribeDialog(@NonNull LinearLayout linearLayout, int position) {
        // Only position 0 builds a layout, which is the add-mode JSON form; any other position
        // adds nothing.
        switch (position) {
            case 0:
                createLayoutIncomingJson(linearLayout, null);
                break;
        }
    }

    private void createLayoutIncomingJson(@NonNull LinearLayout linearLayout, @Nullable SubscriptionModel subModel) {

        // A non-null model switches the OK handler to update mode and keeps the topic as it was
        // before editing, so the old subscription can be dropped even if the topic text is
        // changed.
        String oldTopic = null;
        boolean edit = false;
        if (subModel != null ) {
            oldTopic = subModel.getTopic();
            edit = true;
        }

        EditText titleEdit = createDialogEditText(getString(R.string.subscribe_title_hint),
                subModel == null ? null : subModel.getTitle());
        EditText topicEdit = createDialogEditText(getString(R.string.subscribe_topic_hint),
                subModel == null ? null : subModel.getTopic());
        // New subscriptions start at QoS 2; edits start at the stored value.
        Spinner spinner = createQosSpinner(subModel == null ? 2 : subModel.getQos());

        TextView tvQos = new TextView(this);
        tvQos.setText(R.string.mqtt_qos);
        LinearLayout llQos = createHorizontalCenterLayout();
        llQos.addView(tvQos);
        llQos.addView(spinner);

        SwitchCompat switchCompat = createNotificationSwitch();
        LinearLayout.LayoutParams scLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        scLp.gravity = Gravity.CENTER;
        switchCompat.setLayoutParams(scLp);
        // The switch starts unchecked and is only turned on when an edited subscription has
        // notifications enabled.
        if (subModel != null) {
            if (subModel.isShowNotif()) {
                switchCompat.setChecked(true);
            }
        }

        TextView notificationsTv = new TextView(this);
        notificationsTv.setText(R.string.subscribe_show_notif_info);
        LinearLayout.LayoutParams tvLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        tvLp.gravity = Gravity.CENTER;
        notificationsTv.setLayoutParams(tvLp);
        notificationsTv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

        linearLayout.addView(createDialogTextInputLayout(titleEdit));
        linearLayout.addView(createDialogTextInputLayout(topicEdit));
        linearLayout.addView(llQos);

        boolean finalEdit = edit;
        @Nullable String finalOldTopic = oldTopic;
        // Registered on the field builder, so this handler belongs to the dialog that
        // openNewSubscription shows next.
        subscribeAlertDialog.setPositiveButton(R.string.settings_ok, (dialogInterface, i) -> {
            String title = titleEdit.getText().toString();
            String topic = topicEdit.getText().toString();
            // The QoS is parsed from the selected entry's text, so every entry in qos_spinner must
            // be an integer string, or Integer.valueOf throws NumberFormatException.
            int qos = Integer.valueOf(spinner.getSelectedItem().toString());

            // An empty topic only shows a toast; nothing is written and no service action is sent.
            if (topic.equals("")) {
                Toast.makeText(getApplication(), R.string.subscribe_error_not_complete, Toast.LENGTH_LONG).show();
                return;
            }

            if(finalEdit) {
                Log.d(TAG, "Update subscription");
                boolean success = SubscriptionsDatabase.updateSubscription(subModel.getId(), title, topic, 1, qos);
                if (success) {
                    // The unsubscribe action carries the pre-edit topic and the id, and is sent
                    // before the refresh action.
                    Intent intent = new Intent()
                            .putExtra("mqtt_service_intent_extra_unsub_topic", finalOldTopic)
                            .putExtra("mqtt_service_intent_extra_id", subModel.getId());
                    MqttSettingsHandler.startMqttService("se.evnotor.jp.alarmclock.MQTT_UNSUBSCRIBE", intent);
                    MqttSettingsHandler.startMqttService("se.evnotor.jp.alarmclock.MQTT_REFRESH_SUBS");
                    // Reloads the list only after a successful write, so a failed update leaves
                    // the displayed rows unchanged.
                    populateListview();
                } else {
                    Toast.makeText(getApplication(), R.string.subscribe_error_database, Toast.LENGTH_LONG).show();
                }
            } else {
                boolean success = SubscriptionsDatabase.addSubscription(title, topic, 1, qos);
                if (success) {
                    se.evnotor.jp.alarmclock.data.Preferences sharedPreferences = DataModel.getDataModel().getPreferences();
                    // The information dialog appears after each successful add until its OK button
                    // has stored true under this key.
                    boolean subscrInfoSeen = sharedPreferences.getBoolean(PREFS_SUBSCRIBE_INFO, false);
                    if (!subscrInfoSeen) {
                        createMqttServiceInfoDialog();
                    }

                    MqttSettingsHandler.startMqttService("se.evnotor.jp.alarmclock.MQTT_REFRESH_SUBS");
                    populateListview();
                } else {
                    Toast.makeText(getApplication(), R.string.subscribe_error_database, Toast.LENGTH_LONG).show();
                }
            }

        });

        subscribeAlertDialog.setView(linearLayout);
    }

    @NonNull
    private EditText createDialogEditText(String hint, @Nullable String data) {
        EditText editText = new EditText(this);
        // A null value leaves the field empty, which is the add-mode case.
        editText.setText(data);
        editText.setHint(hint);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);

        return editText;
    }

    private TextInputLayout createDialogTextInputLayout(EditText editText) {
        TextInputLayout textInputLayout = new TextInputLayout(this);
        // Each wrapper gets a freshly generated view id.
        textInputLayout.setId(View.generateViewId());
        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        textInputLayout.setLayoutParams(rlParams);
        textInputLayout.addView(editText);

        return textInputLayout;
    }

    private Spinner createQosSpinner(int qos) {
        Spinner spinner = new Spinner(this);
        List<String> list = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.qos_spinner)));
        ArrayAdapter<String> qosAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
        qosAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(qosAdapter);
        // Selects the entry whose text equals the QoS number, so the array's strings must be the
        // plain digits.
        spinner.setSelection(qosAdapter.getPosition(String.valueOf(qos)));

        return spinner;
    }

    private SwitchCompat createNotificationSwitch() {
        return new SwitchCompat(this);
    }

    private LinearLayout createHorizontalCenterLayout() {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setPadding(0, 30, 0, 30);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        return linearLayout;
    }

    private LinearLayout createVerticalCenterLayout() {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(0, 30, 0, 30);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        return linearLayout;
    }

    private void createMqttServiceInfoDialog() {
        // Informs the user about the MQTT service; only the OK button stores the seen flag, so
        // closing the dialog any other way lets it appear again after the next add.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.mqtt_service_info_title);

        TextView tv = new TextView(this);
        tv.setPadding(30, 15, 30, 15);
        tv.setText(R.string.mqtt_service_information);
        alert.setView(tv);

        alert.setPositiveButton(R.string.settings_ok, (dialogInterface, i) ->
                DataModel.getDataModel().editPreferences().putBoolean(PREFS_SUBSCRIBE_INFO, true).apply());
        alert.show();
    }



    private void populateListview() {
        // The old rows are cleared first, so each call rebuilds the list from the database instead
        // of appending to it.
        data.clear();

        Cursor cursor = SubscriptionsDatabase.getAllSubscriptions();
        if(cursor == null) {
            return;
        }
        // Each cursor row becomes one map, and its list index is recorded against its database id
        // in listIds.
        for (int i = 0; i < cursor.getCount(); i++) {
            Map<String, String> stringMap = new HashMap<>(2);
            int id = cursor.getInt(SubscriptionsDatabase.COLUMN_ID_INDEX);
            String name = cursor.getString(SubscriptionsDatabase.TITLE_INDEX);
            String topic = cursor.getString(SubscriptionsDatabase.TOPIC_INDEX);
            String qos = String.valueOf(cursor.getInt(SubscriptionsDatabase.QOS_INDEX));

            // Untitled subscriptions are listed under their topic.
            if(name.equals("")) {
                name = topic;
            }
            stringMap.put("title", name);
            stringMap.put("topic", "Topic: " + topic);
            stringMap.put("qos", getString(R.string.mqtt_qos) + " : " + qos);
            data.add(stringMap);
            listIds.put(i, id);
            cursor.moveToNext();
        }
        cursor.close();
        // A new adapter is created on every call and then attached to the ListView.
        adapter = new SimpleAdapter(this, data, R.layout.simple_list_item_3, new String[]{"title", "topic", "qos"}, new int[]{R.id.text1, R.id.text2, R.id.text3});

        listView.setAdapter(adapter);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuI) {
        Log.d(TAG, "Meeeennu");
        super.onCreateContextMenu(menu, v, menuI);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.subscriptions_list_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        ContextMenu.ContextMenuInfo info = item.getMenuInfo();
        // Because the ListView was registered for context menus, the menu info carries the pressed
        // row's position, which indexes listIds.
        int position = ((AdapterView.AdapterContextMenuInfo) info).position;
        switch (item.getItemId()) {
            case R.id.subscribe_delete:
                Log.d(TAG, "Deleting subscription with ID: " + listIds.get(position));
                deleteSubDialog(position, listIds.get(position));
                return true;
            case R.id.subscribe_edit:
                Log.d(TAG, "Edit subscription");
                // Loads the full subscription by id so the dialog opens prefilled and in update
                // mode.
                SubscriptionModel subModel = SubscriptionsDatabase.getSubscription(listIds.get(position));
                openNewSubscription(subModel);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Creates alert dialog to get user intent to delete a subscription
     *
     * @param position the position of the list item
     * @param id id in database
     */
    private void deleteSubDialog(int position, int id) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        TextView textView = new TextView(this);
        textView.setText(R.string.delete_dialog_title);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setPadding(35, 40, 35, 10);
        textView.setTextSize(16);
        // On confirm, the model is re-read by id; the list, the id map and the database only
        // change when it is found.
        adb.setPositiveButton(R.string.settings_ok, (dialog, which) -> {
            SubscriptionModel subModel = SubscriptionsDatabase.getSubscription(listIds.get(position));
            if (subModel != null) {
                Log.d(TAG, "No data in submodel");
                String topic = subModel.getTopic();
                Intent intent = new Intent()
                        .putExtra("mqtt_service_intent_extra_unsub_topic", topic);
                // Asks the MQTT service to drop the topic before the row and its database record
                // are removed.
                AlarmClockApplication.startMqttService("se.evnotor.jp.alarmclock.MQTT_UNSUBSCRIBE", intent);
                data.remove(position);
                // Shift the position-to-id mapping so it matches the remaining list items
                for (int k = position; k < data.size(); k++) {
                    listIds.put(k, listIds.get(k + 1));
                }
                // The tail key is now a duplicate and is removed, for example {0:7, 1:9, 2:12}
                // with position 1 deleted becomes {0:7, 1:12, 2:12} after the shift and then {0:7,
                // 1:12}.
                listIds.remove(data.size());
                // The adapter still holds the same data list, so notifying it is enough to redraw
                // without the removed row.
                adapter.notifyDataSetChanged();

                // The database row is deleted by the id captured when the dialog opened.
                SubscriptionsDatabase.deleteSubscription(id);
            }
        });
        adb.setNegativeButton(R.string.settings_cancel, (dialogInterface, i) -> {});
        adb.setView(textView);
        adb.show();
    }


}
