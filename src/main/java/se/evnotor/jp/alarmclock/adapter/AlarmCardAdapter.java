/*
 * Shows each alarm as a card in a RecyclerView and handles removing and restoring cards.
 * onBindViewHolder builds a card from the alarm plus lookups elsewhere: the pending snooze time, a
 * subscription count from the subscriptions database and the next MQTT event. deleteItem takes the
 * card out of the list at once, then deletes the alarm either directly or after a confirmation
 * dialog. applyDelete remembers the removed alarm so the Snackbar undo action can recreate it and
 * its MQTT settings at the same position. Clicks, switch taps and context menu requests on a card
 * reach listeners, along with the card's position, once the host registers them through the
 * setters.
 */
package se.evnotor.jp.alarmclock.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import se.evnotor.jp.alarmclock.DateFormat;
import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.Repeat;
import se.evnotor.jp.alarmclock.alarms.AlarmHandler;
import se.evnotor.jp.alarmclock.alarms.AlarmUtils;
import se.evnotor.jp.alarmclock.alarms.AlarmValuesHolder;
import se.evnotor.jp.alarmclock.alarms.MqttSettingsHandler;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.data.SubscriptionModel;
import se.evnotor.jp.alarmclock.database.AlarmsMqttSettingsDatabase;
import se.evnotor.jp.alarmclock.database.SubscriptionsDatabase;

import timber.log.Timber;

public class AlarmCardAdapter extends RecyclerView.Adapter<AlarmCardAdapter.ViewHolder> {

    private static final String TAG = AlarmCardAdapter.class.getName();

    private LayoutInflater mInflater;
    private List<AlarmValuesHolder> mData;
    private Context mContext;
    private ItemClickListener mClickListener;
    private ItemContextMenu mContextMenuListener;
    private AlarmChangedState mAlarmChangedState;
    /**
     * Anchor view for the undo Snackbar shown after a delete.
     */
    private View mMainView;

    /**
     * Only the most recent successful delete is kept. A second delete before undo overwrites both
     * fields, so undo restores just that last alarm at its old position.
     */
    private AlarmValuesHolder mLastAlarmDeleted;
    private int mLastDeletedPosition;

    // data is passed into the constructor
    public AlarmCardAdapter(Context context, List<AlarmValuesHolder> data, View mainView) {
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.mData = data;
        this.mMainView = mainView;
    }

    // inflates the row layout from xml when needed
    @Override
    public @NonNull ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.alarms_card, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // Get current object
        Timber.d("View %s", holder.toString());
        AlarmValuesHolder currentAlarm = mData.get(position);

        // The title shows only when it is non-null and non-empty; otherwise it is GONE and takes
        // no space on the card.
        if (currentAlarm.getAlarmTitle() != null && !currentAlarm.getAlarmTitle().equals("")) {
            holder.titleView.setText(currentAlarm.getAlarmTitle());
            holder.titleView.setVisibility(View.VISIBLE);
        } else {
            holder.titleView.setVisibility(View.GONE);
        }

        // Set switch
        holder.toggleSwitch.setChecked(currentAlarm.getAlarmActive() == 1);

        // Time
        holder.timeView.setText(DateFormat.longToHHmm(currentAlarm.getAlarmTime()));

        // Snooze
        long nextSnooze = AlarmUtils.getNextSnooze(currentAlarm.getAlarmId());
        // getNextSnooze returns 0 when no snooze is pending, which hides the snooze line. Any
        // other value is formatted by longToHHmm and shown on a second line under the Snooze
        // label.
        if (nextSnooze != 0) {
            holder.snoozeView.setVisibility(View.VISIBLE);
            String text = "Snooze \n" + DateFormat.longToHHmm(nextSnooze);
            holder.snoozeView.setText(text);
        } else {
            holder.snoozeView.setVisibility(View.GONE);
        }

        // Silent
        if (currentAlarm.getAlarmRingtone() != null && currentAlarm.getAlarmRingtone().equals("silent")) {
            // Only a ringtone equal to the literal silent shows the icon; null or any other value
            // hides it.
            holder.silentIcon.setVisibility(View.VISIBLE);
        } else {
            holder.silentIcon.setVisibility(View.GONE);
        }

        // Auto Dismiss
        if (currentAlarm.getAlarmAutoDismiss() == 1) {
            // An auto-dismiss value of 1 shows the only_publish marker; any other value hides it.
            holder.onlyMqttView.setVisibility(View.VISIBLE);
        } else {
            holder.onlyMqttView.setVisibility(View.GONE);
        }

        // Set repeat
        Repeat.repeatDaysLayout(mContext, currentAlarm, holder.repeatLayout);

        // Set margin to last alarm
        if (position == getItemCount() - 1) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            int margin = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 60, mContext.getResources().getDisplayMetrics());
            params.setMargins(0, 0, 0, margin);
            holder.container.setLayoutParams(params);
        }

        // Subscriptions
        Cursor subscriptions = SubscriptionsDatabase.getAllSubscriptionsWithAlarm(SubscriptionModel.MQTT_INCOMING_TYPE_ONE_SHOT, currentAlarm.getAlarmId());
        // A non-null cursor means the lookup ran, so the count is shown even when it is 0. The
        // cursor is closed as soon as its count is read. A null cursor hides the line.
        if (subscriptions != null) {
            String subscriptionString = mContext.getString(R.string.alarm_card_subs_title,
                    subscriptions.getCount());
            holder.subscriptionsView.setText(subscriptionString);
            holder.subscriptionsView.setVisibility(View.VISIBLE);
            subscriptions.close();
        } else {
            holder.subscriptionsView.setVisibility(View.GONE);
        }

        // Next event
        List<Long> event = AlarmUtils.findNextEvent(currentAlarm.getAlarmId());
        // findNextEvent gives the event type at index 0 and its time at index 1; null means no
        // upcoming event and hides the line.
        if (event != null) {
            holder.nextEventView.setVisibility(View.VISIBLE);
            int eventType = event.get(0).intValue();
            long time = event.get(1);

            String timeString;

            // Show the date when the event is more than 24 h away
            if ((time - System.currentTimeMillis()) > DateUtils.DAY_IN_MILLIS) {
                timeString = DateFormat.longToDateTime(time);
            } else {
                timeString = DateFormat.longToHHmm(time);
            }

            // The type code is turned into its display label through MQTT_ALARM_TYPES_MAP and
            // joined with the time as label: time.
            String eventTypeString = MqttSettingsHandler.MQTT_ALARM_TYPES_MAP.get(eventType);
            String nextEventText = eventTypeString + ": " + timeString;
            holder.nextEventView.setText(nextEventText);
        } else {
            holder.nextEventView.setVisibility(View.GONE);
        }
    }

    /**
     * Delete a alarm from list
     *
     * @param item     viewholder
     * @param position position of item
     */
    public void deleteItem(final AlarmCardAdapter.ViewHolder item, int position) {
        // Order matters here. The alarm's MQTT events are loaded into it before anything is
        // deleted, so undoDelete can write them back from the same object. The card then leaves
        // the list at once, before any dialog, and every path that keeps the alarm puts it back at
        // the same position.
        AlarmValuesHolder alarm = mData.get(position);

        // Import all events that exists
        alarm.importAllMqttEvents();

        mData.remove(position);
        notifyItemRemoved(position);

        // If the warning has been turned off then just delete
        if (DataModel.getDataModel().getPreferences()
                .getBoolean("se.evnotor.jp.alarmclock.CONFIRM_BEFORE_DELETE_ALARM_PREF", false)) {

            // A stored true for this preference skips the dialog and deletes at once. False, which
            // is also the default when the preference is unset, asks first.
            applyDelete(item, position, alarm);

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflated with no parent because the dialog supplies the container through setView.
            @SuppressLint("InflateParams")
            View view = inflater.inflate(R.layout.delete_alarm_warning, null);

            CheckBox checkBox = view.findViewById(R.id.delete_alarm_warning_checkbox);
            builder.setPositiveButton(R.string.settings_ok, (dialog, id) -> {
                applyDelete(item, position, alarm);

                // Ticking the box stores true, so later deletes go straight to applyDelete without
                // asking.
                if (checkBox.isChecked()) {
                    DataModel.getDataModel().getPreferences()
                            .setBoolean("se.evnotor.jp.alarmclock.CONFIRM_BEFORE_DELETE_ALARM_PREF", true);
                }
            });
            builder.setNegativeButton(R.string.settings_cancel, (dialog, id) -> {
                // Cancel only restores the card at the index it was removed from; the stored alarm
                // was never touched.
                mData.add(position, alarm);
                notifyItemInserted(position);
            });
            // Back or a tap outside the dialog keeps the alarm, as cancel does
            builder.setOnCancelListener(dialog -> {
                mData.add(position, alarm);
                notifyItemInserted(position);
            });

            builder.setView(view);

            builder.create().show();
        }
    }

    private void applyDelete(ViewHolder item, int position, AlarmValuesHolder alarm) {
        // If AlarmHandler reports failure, the card goes back into the list at its old position
        // and no undo Snackbar appears.
        if (!AlarmHandler.deleteAlarm(alarm)) {
            mData.add(position, alarm);
            notifyItemInserted(position);
            return;
        }
        // Remembered only after a successful delete, for undoDelete to use.
        mLastAlarmDeleted = alarm;
        mLastDeletedPosition = position;

        showUndoSnackbar(item);
    }

    private void showUndoSnackbar(RecyclerView.ViewHolder item) {
        Timber.d("View %s", item.toString());
        // The Snackbar stays for LENGTH_LONG. Tapping its action runs undoDelete, and letting it
        // close leaves the delete in place.
        Snackbar snackbar = Snackbar.make(mMainView,
                mContext.getString(R.string.undo_delete_alarm), Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.undo_capital, v -> undoDelete());
        snackbar.show();
    }


    private void undoDelete() {
        // Recreates the alarm first, then restores the MQTT settings imported in deleteItem, and
        // last puts the card back at its old index.
        AlarmHandler.createNewAlarm(mContext, mLastAlarmDeleted);
        // Insert backup
        AlarmsMqttSettingsDatabase.insertMqttSettings(mLastAlarmDeleted.getMqttEvent());

        mData.add(mLastDeletedPosition, mLastAlarmDeleted);
        notifyItemInserted(mLastDeletedPosition);
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Returns the adapter's own list, so changes made through it need a notify call before the
     * RecyclerView shows them.
     */
    public List<AlarmValuesHolder> getItems() {
        return mData;
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {

        /**
         * Views of one card, found once per holder and rewritten on every bind.
         */
        LinearLayout container;
        TextView titleView;
        ImageView silentIcon;
        SwitchCompat toggleSwitch;
        TextView timeView;
        TextView snoozeView;
        TextView onlyMqttView;
        LinearLayout repeatLayout;
        TextView nextEventView;
        TextView subscriptionsView;

        ViewHolder(View itemView) {
            super(itemView);
            // The card root handles clicks and long-press context menus for the whole card.
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);

            container = itemView.findViewById(R.id.alarm_card_container);
            titleView = itemView.findViewById(R.id.alarm_title);
            silentIcon = itemView.findViewById(R.id.alarm_silent_icon);
            toggleSwitch = itemView.findViewById(R.id.alarm_clock_switch);
            timeView = itemView.findViewById(R.id.alarm_clock_text);
            snoozeView = itemView.findViewById(R.id.alarm_clock_snooze);
            onlyMqttView = itemView.findViewById(R.id.only_publish);
            repeatLayout = itemView.findViewById(R.id.alarm_clock_days);
            nextEventView = itemView.findViewById(R.id.alarm_card_next_event);
            subscriptionsView = itemView.findViewById(R.id.alarm_card_subscriptions);

            // The switch shares onClick, which tells it apart from the card by its class. Its
            // touch listener consumes move events, so a drag never reaches the switch, while down
            // and up pass through and a tap still toggles it.
            toggleSwitch.setOnClickListener(this);
            toggleSwitch.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    Log.d(TAG, "Event: "+event.getActionMasked());
                    if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }

        @Override
        public void onClick(View view) {
            Log.d(TAG, "Clickyclicky");
            // A click from a LinearLayout goes to the item listener, and a click from the switch
            // goes to the state listener with the new checked value. A listener that is not set
            // skips its branch.
            if (mClickListener != null && view instanceof LinearLayout) {
                mClickListener.onItemClick(view, getAdapterPosition());
            }

            if (mAlarmChangedState != null && view instanceof SwitchCompat) {
                mAlarmChangedState.onChangeState(getAdapterPosition(), ((SwitchCompat) view).isChecked());
                // Rebinds this card after the listener has handled the change, so derived fields
                // such as the next event text are read again.
                notifyItemChanged(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            Log.d(TAG, "Contextmenu");
            // Forwards the menu with the card's position; with no listener set, no items are
            // added.
            if (mContextMenuListener != null) {
                mContextMenuListener.onContextMenu(menu, v, getAdapterPosition());
            }
        }
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        // Each listener is read when its event fires, so the setters can run at any time, and a
        // null listener is skipped.
        this.mClickListener = itemClickListener;
    }

    public void setOnContextMenu(ItemContextMenu contextMenu) {
        this.mContextMenuListener = contextMenu;
    }

    public void setOnChangeState(AlarmChangedState changeState) {
        this.mAlarmChangedState = changeState;
    }

    // parent activity will implement this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface ItemContextMenu {
        void onContextMenu(ContextMenu menu, View view, int position);
    }

    public interface AlarmChangedState {
        /**
         * Receives the card position and the switch's checked state after a tap, before the card
         * is rebound.
         */
        void onChangeState(int position, boolean state);
    }
}
