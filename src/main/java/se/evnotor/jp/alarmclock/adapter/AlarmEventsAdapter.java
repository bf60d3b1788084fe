package se.evnotor.jp.alarmclock.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.alarms.AlarmMqttEventHandler;
import se.evnotor.jp.alarmclock.alarms.MqttSettingsHandler;
import se.evnotor.jp.alarmclock.data.DataModel;

/**
 * Lists the MQTT events of one alarm, one row per event in mData.
 */
public class AlarmEventsAdapter extends RecyclerView.Adapter<AlarmEventsAdapter.ViewHolder> {

    private static final String TAG = AlarmEventsAdapter.class.getName();

    private LayoutInflater mInflater;
    private List<AlarmMqttEventHandler> mData;
    private ItemClickListener mClickListener;
    private Context mContext;

    // data is passed into the constructor
    public AlarmEventsAdapter(Context context, List<AlarmMqttEventHandler> data) {
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.mData = data;
    }

    // inflates the row layout from xml when needed
    @Override
    public @NonNull
    ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.add_alarm_mqtt_setting, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(@NonNull AlarmEventsAdapter.ViewHolder holder, int position) {
        AlarmMqttEventHandler mqttEventHandler = mData.get(position);

        // Event. Only dismiss over MQTT hides the payload, so a recycled row shows it again first.
        holder.payloadView.setVisibility(View.VISIBLE);
        holder.payloadTitleView.setVisibility(View.VISIBLE);
        switch (mqttEventHandler.getMqttType()) {
            case MqttSettingsHandler.ALARMS_MQTT_TYPE_BEFORE_ALARM:
            case MqttSettingsHandler.ALARMS_MQTT_TYPE_AFTER_ALARM:
            case MqttSettingsHandler.ALARMS_MQTT_TYPE_AFTER_SNOOZE:
            case MqttSettingsHandler.ALARMS_MQTT_TYPE_SNOOZE_COUNT:
                holder.additionalTitleView.setVisibility(View.VISIBLE);
                holder.additionalView.setVisibility(View.VISIBLE);
                holder.additionalView.setText(mqttEventHandler.getMinutes());
                break;
            default:
                holder.additionalTitleView.setVisibility(View.GONE);
                holder.additionalView.setVisibility(View.GONE);
                break;
            case MqttSettingsHandler.ALARMS_TYPE_DISMISS_OVER_MQTT:
                holder.payloadView.setVisibility(View.GONE);
                holder.payloadTitleView.setVisibility(View.GONE);
                holder.additionalTitleView.setVisibility(View.GONE);
                holder.additionalView.setVisibility(View.GONE);
                break;
        }
        // Picks the label for the extra field: a snooze count, a time after the alarm or snooze, or a
        // time before the alarm. Other types keep the field hidden, so they need no label.
        switch (mqttEventHandler.getMqttType()) {
            case MqttSettingsHandler.ALARMS_MQTT_TYPE_SNOOZE_COUNT:
                holder.additionalTitleView.setText(R.string.snooze_count_title);
                break;
            case MqttSettingsHandler.ALARMS_MQTT_TYPE_AFTER_ALARM:
            case MqttSettingsHandler.ALARMS_MQTT_TYPE_AFTER_SNOOZE:
                holder.additionalTitleView.setText(R.string.mqtt_after_time);
                break;
            case MqttSettingsHandler.ALARMS_MQTT_TYPE_BEFORE_ALARM:
                holder.additionalTitleView.setText(R.string.mqtt_before_time);
                break;
        }
        // The prefix is wrapped in HTML bold and italic tags and rendered by Html.fromHtml, so it
        // stands apart from the alarm's own topic.
        String topic = "<b><i>" + DataModel.getDataModel().getMqttTopicPrefix() + "</i></b>"
                + mqttEventHandler.getTopic();

        holder.titleView.setText(MqttSettingsHandler.MQTT_ALARM_TYPES_MAP.get(mqttEventHandler.getMqttType()));
        holder.topicView.setText(Html.fromHtml(topic));

        // A custom value shows the stored payload. Any other type shows its descriptive string
        // instead.
        if (mqttEventHandler.getMqttEventValueType() == AlarmMqttEventHandler.MQTT_EVENT_VALUE_CUSTOM) {
            holder.payloadView.setText(mqttEventHandler.getPayload());
        } else {
            holder.payloadView.setText(mqttEventHandler.getMqttEventValueTypeString());
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView titleView, topicView, payloadView;
        TextView payloadTitleView, additionalTitleView, additionalView;

        ViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);

            titleView = itemView.findViewById(R.id.add_alarm_mqtt_title);
            topicView = itemView.findViewById(R.id.add_alarm_mqtt_topic);
            payloadView = itemView.findViewById(R.id.add_alarm_mqtt_message);
            payloadTitleView = itemView.findViewById(R.id.add_alarm_mqtt_payload_title);
            additionalTitleView = itemView.findViewById(R.id.add_alarm_minutes_title);
            additionalView = itemView.findViewById(R.id.add_alarm_mqtt_minutes);
        }

        @Override
        public void onClick(View view) {
            // setClickListener must be called before a row can be clicked, since mClickListener is
            // used unchecked.
            mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // parent activity will implement this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
