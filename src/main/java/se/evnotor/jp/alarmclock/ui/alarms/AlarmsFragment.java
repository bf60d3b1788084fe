/*
 * Shows the saved alarms in a RecyclerView, plus a speed-dial of floating buttons that start quick
 * alarms or countdown timers. onCreateView looks up the views and wires the quick-alarm buttons
 * once from the quick-alarm table. onResume, the EventBus handlers, deletions and active-state
 * changes rebuild the list through setLayout, which reads the whole alarm table into mOverViewList
 * and binds a fresh adapter and swipe helper. The adapter reports clicks, toggles and context
 * menus by list position, and the fragment resolves each position against mOverViewList. EventBus
 * delivery is limited to the span between onStart and onStop.
 */
package se.evnotor.jp.alarmclock.ui.alarms;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.adapter.AlarmCardAdapter;
import se.evnotor.jp.alarmclock.alarms.AlarmHandler;
import se.evnotor.jp.alarmclock.alarms.AlarmUtils;
import se.evnotor.jp.alarmclock.alarms.AlarmValuesHolder;
import se.evnotor.jp.alarmclock.alarms.MqttSettingsHandler;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.database.AlarmDatabase;
import se.evnotor.jp.alarmclock.database.QuickAlarmsDatabase;
import se.evnotor.jp.alarmclock.database.SubscriptionsDatabase;
import se.evnotor.jp.alarmclock.helpers.callbacks.SwipeToDeleteAlarmCallback;
import se.evnotor.jp.alarmclock.services.TimerService;
import se.evnotor.jp.alarmclock.support.Events;
import se.evnotor.jp.alarmclock.ui.NewAddAlarmActivity;
import se.evnotor.jp.alarmclock.ui.QuickAlarmsSettings;

import timber.log.Timber;

/**
 * A fragment showing the list of alarms together with the quick alarm buttons.
 */

public class AlarmsFragment extends Fragment implements AlarmCardAdapter.ItemClickListener, AlarmCardAdapter.AlarmChangedState, AlarmCardAdapter.ItemContextMenu {

    private RecyclerView mRecyclerView;
    /**
     * Rows behind the adapter, indexed by the positions the adapter reports in its callbacks;
     * setLayout replaces it and the incoming-alarm event appends to it.
     */
    private ArrayList<AlarmValuesHolder> mOverViewList;
    private Context mContext;
    /**
     * Alarm whose context menu was opened last; onContextMenu sets it and onContextItemSelected
     * reads it, so the menu must be created before an item is chosen.
     */
    AlarmValuesHolder mMenuAlarmHolder;
    AlarmCardAdapter mAlarmsAdapter;
    /**
     * Swipe helper bound to the current adapter, kept so setLayout can detach it before attaching
     * a new one.
     */
    private ItemTouchHelper mDeleteAlarmSwipe;
    /**
     * Fades the main button tint from colorMain to colorMainRed: start plays it forward when the
     * menu opens and reverse plays it back when it closes.
     */
    ValueAnimator mFabColorAnimation;

    /**
     * True while the speed-dial is expanded; the main button checks it to choose open or close,
     * and the close animation's end listener checks it before hiding the slots.
     */
    private boolean mIsFABOpen;
    private FloatingActionButton mMainFab;
    FloatingActionButton mCustomFab1;
    FloatingActionButton mCustomFab2;
    FloatingActionButton mCustomFab3;
    FloatingActionButton mCustomFab4;
    FloatingActionButton mCustomFab5;
    FloatingActionButton mAddAlarmFab;
    TextView fabText1;
    TextView fabText2;
    TextView fabText3;
    TextView fabText4;
    TextView fabText5;

    private LinearLayout fabLayout1;
    private LinearLayout fabLayout2;
    private LinearLayout fabLayout3;
    private LinearLayout fabLayout4;
    private LinearLayout fabLayout5;
    private LinearLayout mAddAlarmFabLayout;
    private View mFabBGLayout;

    public AlarmsFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_alarms, container, false);
        // Kept for later use by setLayout, the delete dialog and the intents, which all run after
        // the view exists.
        mContext = getContext();
        mRecyclerView = rootView.findViewById(R.id.alarms_overview_recycler); // Setup recyclerview in parent

        setupFabs(rootView);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so events arrive only while the fragment is
        // started; ThreadMode.MAIN lets the handlers touch views directly.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt on every resume, so alarms changed in NewAddAlarmActivity show up on
        // return.
        setLayout(); // Setup list again
        // The MQTT refresh is requested only when at least one subscription is stored.
        if (SubscriptionsDatabase.isNotEmpty()) {
            MqttSettingsHandler.startMqttService("se.evnotor.jp.alarmclock.MQTT_REFRESH_SUBS");
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Priority 10 makes this handler run before lower-priority subscribers of the same event type;
     * it only logs.
     */
    @Subscribe(sticky = false, priority = 10, threadMode = ThreadMode.MAIN)
    public void onEvent(Events.SendMessage sendMessage) {
        Timber.d("Event message: %s", sendMessage.getMessage());

    }

    @Subscribe(sticky = false, priority = 2, threadMode = ThreadMode.MAIN)
    public void onEvent(Events.AlarmEvent alarmEvent) {
        Timber.d("Alarm snoozed, update UI");

        // Event type 0 means snoozed
        if (alarmEvent.getEventType() == Events.AlarmEvent.EVENT_SNOOZE) {
            Timber.d("Alarm snoozed");
        } else {
            Timber.d("Alarm dismissed");
        }

        // Snooze and dismiss both lead to a full reload from the database, since either may have
        // changed the stored alarm.
        setLayout(); // Setup list again
    }

    @Subscribe(sticky = false, priority = 2, threadMode = ThreadMode.MAIN)
    public void onEvent(Events.IncomingMessageEvent incomingMessageEvent) {
        Timber.i("New incoming alarm, update UI");

        // The alarm is appended rather than reloaded, so it shows at the end; with three rows
        // shown the insertion is reported at position 3.
        mOverViewList.add(incomingMessageEvent.getAlarmValuesHolder());
        mAlarmsAdapter.notifyItemInserted(mAlarmsAdapter.getItemCount() - 1);

    }


    /**
     * Fills up to five quick-alarm slots from the quick-alarm table in row order: row i sets the
     * label, icon and click action of button i. Slots with no row keep their layout defaults.
     */
    private void setupFabs(View view) {

        mMainFab = view.findViewById(R.id.fab);
        mCustomFab1 = view.findViewById(R.id.fab1);
        mCustomFab2 = view.findViewById(R.id.fab2);
        mCustomFab3 = view.findViewById(R.id.fab3);
        mCustomFab4 = view.findViewById(R.id.fab4);
        mCustomFab5 = view.findViewById(R.id.fab5);
        mAddAlarmFab = view.findViewById(R.id.fab_add_alarm);

        fabLayout1 = view.findViewById(R.id.fabLayout1);
        fabLayout2 = view.findViewById(R.id.fabLayout2);
        fabLayout3 = view.findViewById(R.id.fabLayout3);
        fabLayout4 = view.findViewById(R.id.fabLayout4);
        fabLayout5 = view.findViewById(R.id.fabLayout5);
        mAddAlarmFabLayout = view.findViewById(R.id.fabAddAlarmLayout);
        mFabBGLayout = view.findViewById(R.id.fabBGLayout);

        fabText1 = view.findViewById(R.id.fabText1);
        fabText2 = view.findViewById(R.id.fabText2);
        fabText3 = view.findViewById(R.id.fabText3);
        fabText4 = view.findViewById(R.id.fabText4);
        fabText5 = view.findViewById(R.id.fabText5);

        final ArrayList<FloatingActionButton> fabList = new ArrayList<>();
        fabList.add(mCustomFab1);
        fabList.add(mCustomFab2);
        fabList.add(mCustomFab3);
        fabList.add(mCustomFab4);
        fabList.add(mCustomFab5);

        final ArrayList<TextView> textList = new ArrayList<>();
        textList.add(fabText1);
        textList.add(fabText2);
        textList.add(fabText3);
        textList.add(fabText4);
        textList.add(fabText5);

        Cursor quickAlarmsCursor = QuickAlarmsDatabase.getAllQuickAlarms();

        if (quickAlarmsCursor != null) {

            for (int i = 0; i < quickAlarmsCursor.getCount(); i++) {

                quickAlarmsCursor.moveToPosition(i);
                Drawable drawable;

                // The row index picks the slot, so row 0 goes to fab1 and row 4 to fab5.
                final FloatingActionButton fab = fabList.get(i);
                if (fab != null) {
                    TextView text = textList.get(i);
                    text.setText(quickAlarmsCursor.getString(QuickAlarmsDatabase.NAME_INDEX));
                    Timber.d("Cursor time: %s", quickAlarmsCursor.getLong(QuickAlarmsDatabase.TIME_INDEX));

                    // Timer-type rows get the stopwatch icon; any other type gets the snooze icon.
                    if (quickAlarmsCursor.getInt(QuickAlarmsDatabase.TYPE_INDEX) == QuickAlarmsSettings.QUICK_ALARM_TYPE_TIMER) {
                        drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_timerwatch, getContext().getTheme());
                    } else {
                        drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_snooze, getContext().getTheme());
                    }
                    drawable.setTint(Color.WHITE);
                    fab.setImageDrawable(drawable);

                    // Time and type are read now and captured by the listener, so a click acts on
                    // the row as it was when the view was built, not on a fresh query.
                    long millis = quickAlarmsCursor.getLong(QuickAlarmsDatabase.TIME_INDEX);
                    final int type = quickAlarmsCursor.getInt(QuickAlarmsDatabase.TYPE_INDEX);
                    fab.setOnClickListener( v -> {

                        // Type 0 sets an alarm that many whole minutes ahead, e.g. 900000 ms gives
                        // 900000 / 60 / 1000 = 15 minutes. Posting IncomingMessageEvent makes the
                        // handler above add the new alarm to the list.
                        if (type == 0) {
                            int minutes = (int) millis / 60 / 1000;
                            AlarmValuesHolder quickAlarm = AlarmHandler.setFastAlarm(getActivity(), minutes);
                            EventBus.getDefault().post(new Events.IncomingMessageEvent(quickAlarm));

                        } else if (type == 1) {

                            // The "timer_running" preference is the guard that allows one timer at
                            // a time; when it is set, the click returns before closing the menu.
                            if (DataModel.getDataModel().getPreferences().getBoolean("timer_running", false)) {
                                Toast.makeText(getContext(), "Timer already running", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Each preference write is committed synchronously, so the duration
                            // and flags are stored before the service is started.
                            DataModel.getDataModel().editPreferences().putLong("timer_millis_left", millis).commit();
                            DataModel.getDataModel().editPreferences().putBoolean("timer_running", true).commit();
                            DataModel.getDataModel().editPreferences().putBoolean("timer_finished", false).commit();
                            Intent timer = new Intent(getContext(), TimerService.class);

                            getActivity().startService(timer);
                        }
                        closeFABMenu();
                    });
                }
            }
        }

        int colorStart = getResources().getColor(R.color.colorMain);
        int colorEnd = getResources().getColor(R.color.colorMainRed);
        // ArgbEvaluator interpolates each colour channel, so over 400 ms the tint fades rather
        // than jumps.
        mFabColorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorStart, colorEnd);
        mFabColorAnimation.setDuration(400);
        mFabColorAnimation.addUpdateListener( animator -> {
            final int color = (int) animator.getAnimatedValue();
            // Applied on every animation frame, so the main button follows the animated colour.
            mMainFab.setBackgroundTintList(ColorStateList.valueOf(color));
        });

        mMainFab.setOnClickListener(view1 -> {
            if (mIsFABOpen) {
                closeFABMenu();
            } else {
                showFABMenu();
            }
        });

        // Id 0 makes gotoAlarmManager add no extra, which opens the editor for a new alarm.
        mAddAlarmFab.setOnClickListener(view1 -> gotoAlarmManager(0));
    }


    /**
     * The slots are made visible before they move, so they are seen sliding out. Each slot rises
     * by its own larger dimension so they stack above the main button, while the add-alarm slot
     * moves left. rotationBy is relative, but closeFABMenu uses absolute rotation(0), so repeated
     * toggles always come back to upright.
     */
    private void showFABMenu(){
        mIsFABOpen = true;
        fabLayout1.setVisibility(View.VISIBLE);
        fabLayout2.setVisibility(View.VISIBLE);
        fabLayout3.setVisibility(View.VISIBLE);
        fabLayout4.setVisibility(View.VISIBLE);
        fabLayout5.setVisibility(View.VISIBLE);
        mAddAlarmFabLayout.setVisibility(View.VISIBLE);
        mFabBGLayout.setVisibility(View.VISIBLE);
        mMainFab.animate().rotationBy(45.0f);
        mFabColorAnimation.start();
        fabLayout1.animate().translationY(-getResources().getDimension(R.dimen.standard_70));
        fabLayout2.animate().translationY(-getResources().getDimension(R.dimen.standard_120));
        fabLayout3.animate().translationY(-getResources().getDimension(R.dimen.standard_170));
        fabLayout4.animate().translationY(-getResources().getDimension(R.dimen.standard_220));
        fabLayout5.animate().translationY(-getResources().getDimension(R.dimen.standard_270));
        mAddAlarmFabLayout.animate().translationX(-getResources().getDimension(R.dimen.standard_80));
    }

    private void closeFABMenu(){
        mIsFABOpen = false;
        // Only the background hides at once; the slots stay visible until they finish sliding
        // back.
        mFabBGLayout.setVisibility(View.GONE);
        mMainFab.animate().rotation(0.0f);
        fabLayout1.animate().translationY(0.0f);
        fabLayout2.animate().translationY(0.0f);
        fabLayout3.animate().translationY(0.0f);
        fabLayout4.animate().translationY(0.0f);
        fabLayout5.animate().translationY(0.0f);
        mAddAlarmFabLayout.animate().translationX(0.0f);
        mFabColorAnimation.reverse();

        // This second animate() call on fabLayout5 carries the listener. A ViewPropertyAnimator
        // listener stays set for later animations too, so it also fires when showFABMenu's slide
        // ends. There mIsFABOpen is true and nothing is hidden; likewise a menu reopened mid-close
        // stays visible.
        fabLayout5.animate().translationY(0.0f).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (!mIsFABOpen) {
                    fabLayout1.setVisibility(View.GONE);
                    fabLayout2.setVisibility(View.GONE);
                    fabLayout3.setVisibility(View.GONE);
                    fabLayout4.setVisibility(View.GONE);
                    fabLayout5.setVisibility(View.GONE);
                    mAddAlarmFabLayout.setVisibility(View.GONE);
                }

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }

        });
    }

    /**
     * Any id other than 0 is passed as "alarm_id" so the editor opens that alarm.
     */
    private void gotoAlarmManager(int alarmId) {
        Intent add_intent = new Intent(mContext, NewAddAlarmActivity.class);
        if (alarmId != 0) {
            add_intent.putExtra("alarm_id", alarmId);
        }
        startActivity(add_intent);
    }

    private void setLayout () {

        Cursor cursor = AlarmDatabase.getAllAlarms();

        // Each call builds a new list and a new adapter from the full alarm table rather than
        // updating the old ones. An empty table (null cursor) gives an empty list.
        mOverViewList = new ArrayList<>();

        for (int i = 0; cursor != null && i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            mOverViewList.add(new AlarmValuesHolder(cursor));
        }
        if (cursor != null) cursor.close();

        // Each rebuild also gets a new layout manager, along with the adapter below.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        // The anchor view is taken from the activity, so this relies on the hosting activity
        // containing alarms_overview_constraint.
        View recyclerAnchorLayout = getActivity().findViewById(R.id.alarms_overview_constraint);
        mAlarmsAdapter = new AlarmCardAdapter(mContext, mOverViewList, recyclerAnchorLayout);
        // The fragment receives the adapter's click, context-menu and toggle callbacks.
        mAlarmsAdapter.setClickListener(this);
        mAlarmsAdapter.setOnContextMenu(this);
        mAlarmsAdapter.setOnChangeState(this);
        mRecyclerView.setAdapter(mAlarmsAdapter);

        // The previous swipe helper is detached, so only the one bound to the new adapter acts.
        if (mDeleteAlarmSwipe != null) mDeleteAlarmSwipe.attachToRecyclerView(null);
        // The swipe callback is given the new adapter, so swipes act on the rows it currently
        // shows.
        mDeleteAlarmSwipe = new ItemTouchHelper(new SwipeToDeleteAlarmCallback(mAlarmsAdapter));
        mDeleteAlarmSwipe.attachToRecyclerView(mRecyclerView);
    }

    @Override
    public void onItemClick(View view, int position) {
        // The position indexes mOverViewList, and the stored alarm id tells the editor which alarm
        // to open.
        gotoAlarmManager(mOverViewList.get(position).getAlarmId());
    }

    @Override
    public void onChangeState(int position, boolean active) {
        Timber.d("Changed state");
        // The switch's boolean becomes the 1 or 0 that changeActiveState expects.
        changeActiveState(mOverViewList.get(position), (active ? 1 : 0));
    }

    @Override
    public void onContextMenu(ContextMenu menu, View v, int position) {
        mMenuAlarmHolder = mOverViewList.get(position);
        MenuInflater menuInflater = getActivity().getMenuInflater();
        menuInflater.inflate(R.menu.alarm_list_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Uses the alarm recorded when the menu was built, not a position, because the selection
        // callback carries no row.
        int alarmId = mMenuAlarmHolder.getAlarmId();
        switch (item.getItemId()) {
            case R.id.alarm_delete_menu:
                Timber.d("Tar bort larm med id: %s", alarmId);
                deleteAlarmDialog(mMenuAlarmHolder);
                return true;
            case R.id.alarm_menu_test:
                AlarmUtils.startAlarm(mMenuAlarmHolder, getContext());
                return true;
            case R.id.alarm_menu_skip:
                // Passes true as the third argument of stopPendingAlarm for the chosen alarm.
                AlarmHandler.stopPendingAlarm(mContext, mMenuAlarmHolder, true);
                return true;
            default:
                // Ids not from alarm_list_menu go to the default handling.
                return super.onContextItemSelected(item);
        }
    }


    /**
     * A custom TextView serves as the centred title; its padding values are in pixels. Only the
     * positive button deletes, and cancel leaves both the database and the list unchanged.
     */
    private void deleteAlarmDialog(final AlarmValuesHolder alarmHolder) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        TextView titleView = new TextView(mContext);
        String title = mContext.getString(R.string.delete_dialog_title);
        titleView.setText(title);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        titleView.setPadding(35, 40, 35, 10);
        titleView.setTextSize(16);
        dialog.setPositiveButton(R.string.settings_ok, (dialogInterface, i) -> {
            AlarmHandler.deleteAlarm(alarmHolder); // unschedule and remove from db
            // Reloading drops the deleted row, since the list is read fresh from the database.
            setLayout(); // reset RecyclerView
        });
        dialog.setNegativeButton(R.string.settings_cancel, (dialogInterface, i) -> {

        });

        dialog.setView(titleView);
        dialog.show();
    }

    /**
     * Activating adjusts the time with correctTime, sets the flag, computes the next trigger,
     * schedules it and stores the active state. Deactivating only clears the flag and cancels.
     * Either way, setLayout then reloads the rows from the database, so the list shows the stored
     * state rather than this in-memory holder.
     */
    public void changeActiveState(AlarmValuesHolder valuesHolder, int activeState) {
        // Update active state and schedule or cancel the alarm
        if (activeState == 1) {
            AlarmUtils.correctTime(valuesHolder, false);
            valuesHolder.setAlarmActive(1);
            AlarmHandler.setNewAlarmTime(valuesHolder);
            AlarmHandler.activateAlarm(mContext, valuesHolder);
            AlarmHandler.changeActiveState(valuesHolder.getAlarmId(), 1);
        } else {
            valuesHolder.setAlarmActive(0);
            AlarmHandler.cancelAlarm(valuesHolder);
        }

        setLayout();  // Update list view to show current state
    }

}
