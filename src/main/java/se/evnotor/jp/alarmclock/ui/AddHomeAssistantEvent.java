/*
 * Dialog fragment that lets the user build a service call through the HomeAssistant class and send
 * it. onCreateView fetches a JSON array of domains and fills a domain spinner; choosing a domain
 * fills a service spinner from that domain's "services" object, and choosing a service stores its
 * "fields" object in mFieldObjects, which then supplies the key choices for every field row. Each
 * row holds a key spinner, a value EditText and a remove button. Saving reads the rows into a JSON
 * arguments object, gathering every entity_id value into one array, and posts it under
 * "domain.service".
 */
package se.evnotor.jp.alarmclock.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.homeassistant.HomeAssistant;

public class AddHomeAssistantEvent extends DialogFragment {

    private static final String TAG = AddHomeAssistantEvent.class.getName();

    /**
     * Taken from getContext() in onCreate and used for every adapter and for the info dialog
     * builder.
     */
    private Context mContext;
    private Spinner mDomainSpinner;
    private Spinner mServiceSpinner;
    private LinearLayout mFieldsContainerLayout;
    private View mView;
    /**
     * Each element is read as a domain object with a "domain" name and a "services" object.
     */
    private JSONArray mServiceDomains;
    /**
     * The "fields" object of the selected service; its keys are the choices in each row's key
     * spinner. Null until a service is selected, which addField checks for.
     */
    private JSONObject mFieldObjects;
    private HomeAssistant mHomeAssistant;

    /**
     * Empty public constructor, which the framework needs to recreate the fragment; newInstance
     * only calls it.
     */
    public AddHomeAssistantEvent(){
    }

    public static AddHomeAssistantEvent newInstance() {
        return new AddHomeAssistantEvent();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getContext();
    }

    @NotNull
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.dialog_add_hass_event, container, false);

        setTitle();

        mFieldsContainerLayout = mView.findViewById(R.id.fields_container_layout);
        mHomeAssistant = new HomeAssistant();
        // Order matters: the container and mHomeAssistant must exist first, and populateSpinner
        // reads mServiceDomains, so the fetch comes before it.
        getHomeAssistantServices();
        populateSpinner();

        initiateListeners();

        return mView;
    }

    private void setTitle() {
        TextView title = mView.findViewById(R.id.hass_dialog_title);
        title.setText(R.string.add_hass_event_title);
    }

    @NotNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();

        // getDialog() is null when the fragment has no dialog; otherwise the window takes the full
        // width while its height follows the content.
        if (dialog != null) {
            @SuppressLint({"NewApi", "LocalSuppress"}) int width = ViewGroup.LayoutParams.MATCH_PARENT;
            @SuppressLint({"NewApi", "LocalSuppress"}) int height = ViewGroup.LayoutParams.WRAP_CONTENT;

            dialog.getWindow().setLayout(width, height);
        }
    }

    private void initiateListeners() {
        Button saveButton = mView.findViewById(R.id.alarm_sound_save);
        Button cancelButton = mView.findViewById(R.id.alarm_sound_cancel);

        // The dialog is dismissed right after saveEvent, whether or not anything was sent.
        saveButton.setOnClickListener(v -> {
            saveEvent(v);
            dismiss();
        });
        cancelButton.setOnClickListener(v -> dismiss());

        Button addField = mView.findViewById(R.id.add_field);
        addField.setOnClickListener(v -> addField());

        ImageButton showFieldInfo = mView.findViewById(R.id.hass_domain_info);
        // JSON errors from the info lookup are logged rather than passed on.
        showFieldInfo.setOnClickListener(v -> {
            try {
                openDomainInfo();
            } catch (JSONException e) {
                Log.d(TAG, "JSON Exception: " + e.getCause(), e);
            }
        });
    }

    /**
     * Needs a selected service; then reads mFieldObjects, set by the service spinner, and logs
     * whether it has any fields.
     */
    private void openDomainInfo() throws JSONException {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);

        JSONObject domainInfo;

        // With no service listed (no answer from the server) there is nothing to show
        if (mServiceSpinner == null || mServiceSpinner.getSelectedItem() == null) {
            return;
        }
        String domainName = mServiceSpinner.getSelectedItem().toString();
        dialog.setTitle(domainName);

        Log.d(TAG, "JSON: " + mFieldObjects.toString());
        // mFieldObjects already holds the fields of the selected service
        if(mFieldObjects.length() == 0){
            Log.d(TAG, "JSON Empty");
        } else {
            domainInfo = mFieldObjects;
            Log.d(TAG, "Domain info: " + domainInfo);
        }

        dialog.setPositiveButton(R.string.settings_ok, (dialogInterface, which) -> {});
    }

    private void getHomeAssistantServices() {
        // The result is dereferenced at once for logging and later in populateSpinner, so it must
        // not be null.
        mServiceDomains = mHomeAssistant.getHomeAssistantServices("/services");
        Log.d(TAG, "Response: " + mServiceDomains.toString());
    }

    private void populateSpinner(){
        mDomainSpinner = mView.findViewById(R.id.domain_spinner);
        ArrayList<String> spinnerArray = new ArrayList<>();
        JSONObject domain;
        String domainName = null;
        for(int i = 0; i < mServiceDomains.length(); i++) {
            try {
                domain = new JSONObject(mServiceDomains.getString(i));
                domainName = domain.getString("domain");
            } catch (JSONException e) {
                Log.e(TAG, "JSON Exception", e);
                // A parse error stops the loop, so the list keeps only the domains before the bad
                // element; their positions still match the array indexes used by the listener
                // below.
                break;
            }
            spinnerArray.add(domainName);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_item, spinnerArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mDomainSpinner.setAdapter(adapter);
        mDomainSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Position indexes mServiceDomains directly, since the spinner lists the same
                    // elements in the same order.
                    JSONObject selectedDomain = mServiceDomains.getJSONObject(position);
                    JSONObject serviceList = selectedDomain.getJSONObject("services");
                    Log.d(TAG, "Selected: " + position);
                    Log.d(TAG, "Array: " + serviceList);
                    // Each domain selection rebuilds the service spinner from scratch, which in
                    // turn selects a service and refreshes the rows.
                    populateServiceSpinner(serviceList);
                } catch (JSONException e) {
                    Log.e(TAG, "JSON Exception", e);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    /**
     * Lists the keys of the domain's "services" object in the object's iteration order; the
     * listener looks the chosen key back up in the same object.
     */
    private void populateServiceSpinner(JSONObject service){
        mServiceSpinner = mView.findViewById(R.id.services_spinner);
        ArrayList<String> spinnerArray = new ArrayList<>();
        String serviceName;
        Iterator<String> keyList = service.keys();
        while(keyList.hasNext()){
            serviceName = keyList.next();
            spinnerArray.add(serviceName);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_item, spinnerArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mServiceSpinner.setAdapter(adapter);
        mServiceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextView domainDescription = mView.findViewById(R.id.field_description);

                try {
                    JSONObject selectedService = service.getJSONObject(spinnerArray.get(position));
                    Log.d(TAG, "Selected: " + position);
                    Log.d(TAG, "Service (" +  spinnerArray.get(position) + "): " + mFieldObjects);
                    // mFieldObjects is replaced before the rows are refreshed, because
                    // createAddValuesLayout rebuilds each row's key choices from it.
                    mFieldObjects = selectedService.getJSONObject("fields");
                    domainDescription.setText(selectedService.getString("description"));
                    createAddValuesLayout();
                } catch (JSONException e) {
                    Log.e(TAG, "JSON Exception", e);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    private void addField() {
        // A service with no fields, or no service at all, gets a toast instead of a row whose key
        // spinner would be empty.
        if(mFieldObjects == null || mFieldObjects.length() == 0){
            Toast.makeText(getActivity(), "This service has no attributes", Toast.LENGTH_SHORT).show();
        } else {
            TableRow fieldRow = createFieldRow(null);
            mFieldsContainerLayout.addView(fieldRow);
        }

    }

    /**
     * Needs a selected service, otherwise returns without sending. Each TableRow gives at most one
     * key/value pair: an empty key spinner, a blank key or a blank value drops the row. Example:
     * rows (entity_id, light.a), (entity_id, light.b), (brightness, 80) give
     * {"brightness":"80","entity_id":["light.a","light.b"]}; every value is sent as a string.
     */
    public void saveEvent(View view){
        // With no service listed (no answer from the server) there is no call to send
        if (mServiceSpinner == null || mServiceSpinner.getSelectedItem() == null) {
            return;
        }
        int rowCount = mFieldsContainerLayout.getChildCount();
        JSONObject arguments = new JSONObject();
        JSONArray targetArray = new JSONArray();

        for (int i = 0; i < rowCount; i++){
            View row = mFieldsContainerLayout.getChildAt(i);
            // Only TableRow children are read; other views in the container are skipped.
            if(row instanceof TableRow) {
                int columnCount = ((TableRow) row).getChildCount();
                String key = null;
                String value = null;
                TableRow currentRow = (TableRow) row;

                for (int j = 0; j < columnCount; j++) {

                    if (currentRow.getChildAt(j) instanceof EditText) {
                        value = ((EditText) currentRow.getChildAt(j)).getText().toString();
                        Log.d(TAG, "Value: " + value);
                        if (value.equals("")) {
                            value = null;
                        }
                    } else if (currentRow.getChildAt(j) instanceof Spinner) {
                        if(((Spinner) currentRow.getChildAt(j)).getAdapter().getCount() == 0) {
                            key = null;
                        } else {
                            Log.d(TAG, "Key: " + ((Spinner) currentRow.getChildAt(j)).getSelectedItem().toString());
                            if (((Spinner) currentRow.getChildAt(j)).getSelectedItem().toString().equals("")) {
                                key = null;
                            } else {
                                key = ((Spinner) currentRow.getChildAt(j)).getSelectedItem().toString();
                            }
                        }
                    }
                    // Checked after each column; with the spinner first and the EditText second,
                    // as createFieldRow adds them, the pair is complete only at the value column,
                    // and the row's loop then ends.
                    if (key != null && value != null) {
                        try {
                            // entity_id keys go into targetArray instead of overwriting each other
                            // in arguments; any other repeated key keeps the last row's value.
                            if(key.equals("entity_id")){
                                targetArray.put(value);
                            } else {
                                arguments.put(key, value);
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "JSON Exceptin", e);
                            break;
                        }
                        break;
                    }
                }
            }
        }
        // The array is added only when at least one entity_id was given, so the key is otherwise
        // absent.
        if(targetArray.length() != 0) {
            try {
                arguments.put("entity_id", targetArray);
            } catch (JSONException e) {
                Log.e(TAG, "JSON Exception", e);
            }
        }
        Log.d(TAG, "Saved rows: " + arguments.toString());

        // Joined as "domain.service": domain light with service turn_on gives "light.turn_on".
        String domain = mDomainSpinner.getSelectedItem().toString() + "." + mServiceSpinner.getSelectedItem().toString();
        Log.d(TAG, "Domain: " + domain);
        mHomeAssistant.postHomeAssistantService(domain, 0, arguments);
    }

    private void createAddValuesLayout() {
        updateValuesRows();
    }

    /**
     * Builds one row: a key spinner with weight 1, a value EditText with weight 0.75, and a remove
     * button. A null selectedSpinnerValue leaves the spinner on its first key.
     */
    private TableRow createFieldRow(String selectedSpinnerValue) {
        TableRow row = new TableRow(getContext());
        Spinner spinner = new Spinner(getContext());
        EditText value = new EditText(getContext());
        ImageButton removeButton = new ImageButton(getContext());
        removeButton.setBackground(getResources().getDrawable(R.drawable.round_remove_icon));
        TableRow.LayoutParams imageButtonLayoutParams = new TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        imageButtonLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        removeButton.setLayoutParams(imageButtonLayoutParams);

        spinner.setLayoutParams(new TableRow.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT, 1f));

        value.setLayoutParams(new TableRow.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT, 0.75f));

        spinner = setSpinnerItems(spinner, selectedSpinnerValue);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextView domainDescription = mView.findViewById(R.id.field_description);
                JSONObject selectedField;

                try {
                    // Looks up the chosen key in mFieldObjects; the result is only logged.
                    selectedField = mFieldObjects.getJSONObject(parent.getItemAtPosition(position).toString());
                    Log.d(TAG, "Selected: " + position);
                    Log.d(TAG, "Field (" + parent.getItemAtPosition(position).toString() + "): " + selectedField);
                } catch (JSONException e) {
                    Log.e(TAG, "JSON Exception", e);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // Removal is by view, so saveEvent and updateValuesRows later see the container without
        // this row.
        removeButton.setOnClickListener(v -> mFieldsContainerLayout.removeView(row));

        row.addView(spinner);
        row.addView(value);
        row.addView(removeButton);
        return row;
    }

    /**
     * Rebuilds the adapter from the keys of mFieldObjects, which must not be null. If
     * selectedSpinnerValue is among them its index is selected; if not, chosen stays 0 and the
     * first key is selected. Example: keys [entity_id, brightness] with "brightness" select 1;
     * with "color" select 0.
     */
    private Spinner setSpinnerItems(Spinner spinner, String selectedSpinnerValue){
        Iterator<String> keysList = mFieldObjects.keys();
        ArrayList<String> list = new ArrayList<>();
        int index = 0;
        int chosen = 0;
        String fieldKey;

        // Add each attribute of service
        while(keysList.hasNext()){
            fieldKey = keysList.next();
            list.add(fieldKey);
            if(fieldKey.equals(selectedSpinnerValue)) {
                chosen = index;
            }
            index++;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapter.notifyDataSetChanged();
        spinner.setAdapter(adapter);
        if(selectedSpinnerValue != null) {
            spinner.setSelection(chosen);
        }
        return spinner;
    }

    /**
     * Runs on each service change. With an empty container it adds one blank row unless the
     * service has no fields; existing rows keep their key if the new service also has it.
     */
    private void updateValuesRows(){
        // Read once before a blank row may be added, so the loop below never revisits a row
        // created in this call.
        int rowCount = mFieldsContainerLayout.getChildCount();
        if(rowCount == 0){
            if(mFieldObjects.length() == 0) {
                // Do nothing since the selected domain has no attributes
            } else {
                // When no values present, add empty row
                TableRow row = createFieldRow(null);
                mFieldsContainerLayout.addView(row);
            }
        }

        // Try to restore selected spinner values
        for (int i = 0; i < rowCount; i++){
            View currentView = mFieldsContainerLayout.getChildAt(i);
            if(currentView instanceof TableRow) {
                TableRow row = (TableRow) mFieldsContainerLayout.getChildAt(i);
                int columnCount = row.getChildCount();

                for (int j = 0; j < columnCount; j++) {
                    if (row.getChildAt(j) instanceof Spinner) {
                        Spinner spinner = (Spinner) row.getChildAt(j);
                        // A spinner that had no keys gets the new list without preselection;
                        // otherwise its old key is passed so setSpinnerItems can keep it.
                        if(spinner.getAdapter().getCount() == 0) {
                            spinner = setSpinnerItems(spinner, null);
                        } else {
                            Log.d(TAG, "Selected spinner: " + spinner.getSelectedItem().toString());
                            spinner = setSpinnerItems(spinner, spinner.getSelectedItem().toString());
                        }
                    }
                }
            }
        }
    }
}
