package se.evnotor.jp.alarmclock.adapter;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.alarms.MqttSettingsHandler;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.timer.TimerEventHolder;

/**
 * Adapter for displaying alarmtimer events in recyclerviews
 */
public class TimerEventsAdapter extends RecyclerView.Adapter<TimerEventsAdapter.ViewHolder>{

    /** Tag for debugging */
    private static final String TAG = AlarmEventsAdapter.class.getName();
    /** Parent context */
    private Context mContext;
    /** Inflater to create the row views */
    private LayoutInflater mInflater;

    /** Data to show on recyclerview */
    private List<TimerEventHolder> mData;
    /** Click listener */
    private ItemClickListener mClickListener;

    /**
     * Default constructor
     * @param context Context
     * @param data List of events to show
     */
    public TimerEventsAdapter(Context context, List<TimerEventHolder> data){
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
        // The event list is kept by reference, not copied.
        this.mData = data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.add_alarm_mqtt_setting, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TimerEventHolder eventObject = mData.get(position);
        Log.d(TAG, "Size: " + getItemCount());
        // The prefix is wrapped in bold italic and the topic follows in plain text. fromHtml
        // parses the whole string, so markup characters in the prefix or the topic are read as
        // HTML too.
        String topic = "<b><i>" + DataModel.getDataModel().getMqttTopicPrefix() + "</i></b>" + eventObject.getTopic();
        // If the event type is not a key in the map, get returns null and the title shows as
        // empty.
        holder.titleView.setText(MqttSettingsHandler.MQTT_TIMER_TYPES_MAP.get(eventObject.getEventType()));
        holder.topicView.setText(Html.fromHtml(topic));

        //Only show payload if payload type is custom (0)
        //Otherwise show the payload name
        if(eventObject.getPayloadType() == TimerEventHolder.TIMER_PAYLOAD_CUSTOM) {
            holder.payloadView.setText(eventObject.getMessage());
        }else{
            holder.payloadView.setText(eventObject.getPayloadTypeName());
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        /** Title for each view */
        TextView titleView;
        /** Topic for each view */
        TextView topicView;
        /** Message for each view */
        TextView payloadView;
        /** Just for change of UI */
        TextView additionalTitleView;
        /** Additional textview for UI */
        TextView additionalView;


        ViewHolder(View view){
            super(view);
            view.setOnClickListener(this);
            titleView = view.findViewById(R.id.add_alarm_mqtt_title);
            topicView = view.findViewById(R.id.add_alarm_mqtt_topic);
            payloadView = view.findViewById(R.id.add_alarm_mqtt_message);
            additionalTitleView = view.findViewById(R.id.add_alarm_minutes_title);
            additionalView = view.findViewById(R.id.add_alarm_mqtt_minutes);

        }

        @Override
        public void onClick(View view) {
            // A click listener must be set before the first tap, and the position can be
            // NO_POSITION.
            mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    /**
     * Set the listener to current class
     * @param itemClickListener Listener to add
     */
    public void setClickListener(ItemClickListener itemClickListener){
        this.mClickListener = itemClickListener;
    }

    /**
     * Interface used to implement method when clicking a row
     */
    public interface ItemClickListener{
        /**
         * Called when a row is pressed
         * @param view Clicked view
         * @param position Position of view
         */
        void onItemClick(View view, int position);
    }

}
