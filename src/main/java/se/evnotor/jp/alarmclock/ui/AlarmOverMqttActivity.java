/*
 * Shows the MQTT subscriptions that can trigger alarms and lets the user add, edit and
 * swipe-delete them. Each resume rebuilds the list from a SubscriptionsDatabase cursor into
 * SubscriptionModel objects and shows them in a RecyclerView with a divider and a swipe-to-delete
 * helper. The add button and a tap on a row open the same dialog. Its text watchers and spinner
 * listeners write straight into the shared mSubscriptionModel, and Save checks it, then stores it
 * with save() or update(). A disclaimer dialog appears on each resume until the user accepts it
 * with OK, which is recorded in preferences.
 */
package se.evnotor.jp.alarmclock.ui;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.List;

import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.adapter.SubscriptionListItemAdapter;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.data.SubscriptionModel;
import se.evnotor.jp.alarmclock.database.AlarmDatabase;
import se.evnotor.jp.alarmclock.database.SubscriptionsDatabase;
import se.evnotor.jp.alarmclock.helpers.callbacks.SwipeToDeleteSubscriptionCallback;

import timber.log.Timber;

public class AlarmOverMqttActivity extends AppCompatActivity
        implements SubscriptionListItemAdapter.ItemClickListener {

    /**
     * Preference key that becomes true once OK is tapped on the disclaimer; while it is false,
     * every resume shows the disclaimer again.
     */
    public static final String PREFS_MQTT_OVER_ALARM_DISCLAIMER =
            "se.evnotor.jp.alarmclock.ui.PREFS_MQTT_OVER_ALARM_DISCLAIMER";
    private FloatingActionButton mFab;
    List<SubscriptionModel> mAdapterList;
    SubscriptionListItemAdapter mItemAdapter;
    RecyclerView mRecyclerView;
    /**
     * The model the open dialog is editing. It is a new model or the adapter's own instance, and
     * it is set to null on cancel and after a save.
     */
    SubscriptionModel mSubscriptionModel;
    private boolean mCloseDialogOk = false;
    /**
     * The divider and swipe helper are kept in these fields so the next setLayout can detach them
     * before adding new ones.
     */
    private DividerItemDecoration mItemDecoration;
    private ItemTouchHelper mItemTouchHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the layout inflates with the user's chosen
        // theme.
        setTheme(DataModel.getDataModel().getSettingsTheme());
        setContentView(R.layout.activity_alarm_over_mqtt);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0f);
        }

        mFab = findViewById(R.id.subscription_add_fab);
        mFab.setOnClickListener(v -> openAddSubscription());
    }

    /**
     * The list is rebuilt on every resume, so changes made elsewhere show when the user returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setLayout();
    }

    @Override
    public void onItemClick(View view, int position) {
        // The position indexes the adapter's current items, so editing works on that same model
        // object.
        SubscriptionModel subscriptionModel = mItemAdapter.getItems().get(position);
        openAddSubscription(subscriptionModel);
    }

    /**
     * A null cursor returns early and leaves any earlier list and adapter in place.
     */
    private void setLayout() {
        Cursor cursor = SubscriptionsDatabase.getAllSubscriptions();

        if (cursor == null) {
            Timber.d("Cursor is null");
            return;
        }

        mAdapterList = new ArrayList<>();

        Timber.d("Cursor count: %d", cursor.getCount());

        // Builds each model from the cursor's current row and then advances. No moveToFirst is
        // called here, so the cursor has to come back already on its first row.
        for (int i = 0; i < cursor.getCount(); i++) {
            SubscriptionModel subscription = new SubscriptionModel(cursor);
            Timber.d("Cursor topic: %s, Last time: %s", subscription.getTitle(), subscription.getLastMsgMillis());

            mAdapterList.add(subscription);
            cursor.moveToNext();
        }

        // Closed only after every row has been read into a model.
        cursor.close();

        mRecyclerView = findViewById(R.id.subs_recyclerview);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        DividerItemDecoration itemDecoration =
                new DividerItemDecoration(
                        mRecyclerView.getContext(), layoutManager.getOrientation());

        Drawable drawable =
                ResourcesCompat.getDrawable(
                        getResources(), R.drawable.recycler_item_divider, getTheme());
        itemDecoration.setDrawable(drawable);

        // The last resume's divider and swipe helper are taken off, so they do not add up.
        if (mItemTouchHelper != null) {
            mRecyclerView.removeItemDecoration(mItemDecoration);
            mItemTouchHelper.attachToRecyclerView(null);
        }
        mItemDecoration = itemDecoration;
        mRecyclerView.addItemDecoration(itemDecoration);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // A new adapter over the freshly read list replaces the previous one on each resume.
        mItemAdapter = new SubscriptionListItemAdapter(this, mAdapterList);
        mItemAdapter.setClickListener(this);
        mRecyclerView.setAdapter(mItemAdapter);

        // The swipe callback gets the current adapter, so a swipe removes the item from the list
        // being shown.
        mItemTouchHelper =
                new ItemTouchHelper(new SwipeToDeleteSubscriptionCallback(mItemAdapter));
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);

        // Tapping outside the disclaimer leaves the flag false, so the disclaimer returns on the
        // next resume.
        if (!DataModel.getDataModel().getPreferences().getBoolean(PREFS_MQTT_OVER_ALARM_DISCLAIMER, false)) {
            showAlarmOverMqttDisclaimer();
        }
    }

    /**
     * Builds the disclaimer view in code with fixed pixel padding; only the OK button stores the
     * acceptance flag.
     */
    private void showAlarmOverMqttDisclaimer() {
        AlertDialog.Builder disclaimerDialog = new AlertDialog.Builder(this);
        disclaimerDialog.setTitle(R.string.mqtt_over_alarm_title);

        LinearLayout.LayoutParams lparams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(lparams);
        layout.setPadding(40, 20, 40, 10);

        TextView disclaimerText = new TextView(this);
        disclaimerText.setText(R.string.mqtt_over_alarm_disclaimer);
        disclaimerText.setTextSize(15);
        layout.addView(disclaimerText);

        disclaimerDialog.setPositiveButton(
                R.string.settings_ok,
                (dialog, which) ->
                        DataModel.getDataModel()
                                .getPreferences()
                                .setBoolean(PREFS_MQTT_OVER_ALARM_DISCLAIMER, true));
        disclaimerDialog.setView(layout);

        disclaimerDialog.show();
    }

    private void openAddSubscription() {
        openAddSubscription(null);
    }

    /**
     * Takes null for a new subscription. An id of -1 marks a model not yet in the database; it
     * picks the dialog title here and chooses save over update on Save.
     */
    private void openAddSubscription(SubscriptionModel sub) {

        if (sub == null) {
            mSubscriptionModel = new SubscriptionModel();
        } else {
            mSubscriptionModel = sub;
        }

        LayoutInflater layoutInflater = LayoutInflater.from(this);

        AlertDialog.Builder alertDialogBox = new AlertDialog.Builder(this);

        if (mSubscriptionModel.getId() == -1)
            alertDialogBox.setTitle(R.string.subscribe_alert_title);
        else alertDialogBox.setTitle(R.string.subscribe_alert_update_title);

        View dialogWindow = layoutInflater.inflate(R.layout.dialog_add_subscription, null);

        TextInputEditText subscribeTitle = dialogWindow.findViewById(R.id.subscribe_title);
        TextInputEditText subscribeTopic = dialogWindow.findViewById(R.id.subscribe_topic);
        Spinner qosSpinner = dialogWindow.findViewById(R.id.subscribe_qos_spinner);
        Spinner alarmSpinner = dialogWindow.findViewById(R.id.subscribe_alarm_spinner);
        // Runs after mSubscriptionModel is set, because the initial alarm selection is read from
        // it.
        populateAlarmSpinner(alarmSpinner);
        // The spinners open on the subscription's own QoS and alarm; a new one opens on the first alarm.
        qosSpinner.setSelection(mSubscriptionModel.getQos());

        // These three values are forced each time the dialog opens, for new and edited
        // subscriptions alike.
        mSubscriptionModel.setIncomeType(SubscriptionModel.MQTT_INCOMING_TYPE_ONE_SHOT);
        mSubscriptionModel.setEnabled(true);
        mSubscriptionModel.setShowNotif(false);

        // Captured before any edit so update() receives the topic the subscription had when the
        // dialog opened.
        String currentTopic = mSubscriptionModel.getTopic();

        subscribeTitle.setText(mSubscriptionModel.getTitle());
        subscribeTitle.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(
                            CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence text, int start, int before, int count) {
                        // Every change is written into the model at once, so Save reads the model
                        // instead of the fields.
                        mSubscriptionModel.setTitle(text.toString());
                    }

                    @Override
                    public void afterTextChanged(Editable s) {}
                });

        subscribeTopic.setText(mSubscriptionModel.getTopic());
        subscribeTopic.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(
                            CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        mSubscriptionModel.setTopic(s.toString());
                    }

                    @Override
                    public void afterTextChanged(Editable s) {}
                });

        // Android calls onItemSelected for the initial selection too, so the model gets a QoS and
        // alarm id even if the user never touches the spinners.
        qosSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(
                            AdapterView<?> parent, View view, int position, long id) {
                        mSubscriptionModel.setQos(
                                Integer.parseInt(qosSpinner.getSelectedItem().toString()));
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });

        alarmSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(
                            AdapterView<?> parent, View view, int position, long id) {
                        // The items are alarm ids, so the text of the selected item parses back to
                        // the id.
                        mSubscriptionModel.setAlarmId(
                                Integer.parseInt(alarmSpinner.getSelectedItem().toString()));
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });

        // Replaced below so the dialog stays open when validation fails
        alertDialogBox.setPositiveButton(R.string.settings_save, (dialog, which) -> {});

        alertDialogBox.setNegativeButton(
                R.string.settings_cancel,
                (dialog, which) -> {
                    // Only drops the reference; when editing, the adapter still holds the same
                    // model with any changes typed so far.
                    mSubscriptionModel = null;
                });

        alertDialogBox.setView(dialogWindow);

        AlertDialog alertDialog = alertDialogBox.create();
        alertDialog.show();

        // The listener is set after show() because the dialog's buttons exist only once it is
        // shown. Replacing it keeps the dialog open on a failed check.
        alertDialog
                .getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(
                        v -> {
                            // An empty or null topic or title returns with the dialog still open
                            // and nothing saved; for example, title "Door" with topic "" stays
                            // open.
                            if (mSubscriptionModel.getTopic() == null
                                    || mSubscriptionModel.getTopic().equals("")) {
                                mCloseDialogOk = false;
                                return;
                            }

                            if (mSubscriptionModel.getTitle() == null
                                    || mSubscriptionModel.getTitle().equals("")) {
                                mCloseDialogOk = false;
                                return;
                            }

                            if (mSubscriptionModel.getId() != -1) {
                                mSubscriptionModel = mSubscriptionModel.update(currentTopic);
                            } else {
                                mSubscriptionModel = mSubscriptionModel.save();
                                // The adapter is null when setLayout returned early on a null
                                // cursor; calling it again reloads the list from the database,
                                // which now includes the saved row.
                                if (mItemAdapter == null) {
                                    setLayout();
                                } else {
                                    mItemAdapter.addItem(mSubscriptionModel);
                                }
                            }

                            mItemAdapter.notifyDataSetChanged();

                            mSubscriptionModel = null;
                            alertDialog.dismiss();
                            // After every successful save, a dialog about the MQTT service is
                            // shown.
                            SubscriptionModel.createMqttServiceInfoDialog(this);
                        });
    }

    /**
     * Fills the spinner with every alarm id in cursor order; moveToPosition makes this independent
     * of where the cursor starts. The initial selection is the index of the model's alarm id, with
     * -1 (not found) raised to 0. For example, with alarms [3, 7, 9], alarm 7 selects index 1 and
     * alarm 5 selects alarm 3. A null cursor returns the spinner with no adapter.
     */
    private Spinner populateAlarmSpinner(Spinner spinner) {
        Cursor alarmCursor = AlarmDatabase.getAllAlarms();

        if (alarmCursor == null) return spinner;

        List<Integer> alarmSpinnerList = new ArrayList<>();

        for (int i = 0; i < alarmCursor.getCount(); i++) {
            alarmCursor.moveToPosition(i);
            alarmSpinnerList.add(alarmCursor.getInt(AlarmDatabase.ID_INDEX));
        }

        ArrayAdapter<Integer> spinnerAdapter =
                new ArrayAdapter<>(this, R.layout.spinner_list_item, alarmSpinnerList);
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_list_item);
        spinner.setAdapter(spinnerAdapter);
        spinner.setSelection(Math.max(0, alarmSpinnerList.indexOf(mSubscriptionModel.getAlarmId())));

        return spinner;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen; true is returned for every item, so no menu item is
        // passed on.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
