/*
 * Shows the About screen as a list of rows built in setLayout and handed to CustomListCreator,
 * whose click callback maps each row position to an action: opening docs or the libraries screen,
 * showing a dialog, restarting the first-start flow, or composing a feedback email. The theme
 * comes from the shared DataModel and has to be set before the layout is inflated. The
 * terms-of-use and new-version dialogs are static and take a Context, so they can be shown without
 * this activity, and the new-version dialog writes a preference when confirmed.
 */
package se.evnotor.jp.alarmclock.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.adapter.CustomListCreator;
import se.evnotor.jp.alarmclock.data.DataModel;

import timber.log.Timber;

public class AboutActivity extends AppCompatActivity {

    private static final String TAG = "AboutActivity";

    /**
     * Assigned in setLayout rather than at declaration, because views exist only after
     * setContentView.
     */
    RecyclerView mRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView, since a theme set after inflation does not restyle views
        // already created.
        setTheme(DataModel.getDataModel().getSettingsTheme());
        setContentView(R.layout.activity_about);
        if (getSupportActionBar() != null) {
            // Zero elevation removes the action bar shadow; skipped when the theme gives no
            // support action bar.
            getSupportActionBar().setElevation(0);
        }
        setLayout();
    }

    /**
     * Builds rows in a fixed order whose indices the click callback relies on: 0 docs, 1 version,
     * 2 libraries, 3 new-version dialog, 4 first start, 5 terms of use, 6 bug report. Only the
     * version row carries a second string.
     */
    private void setLayout() {
        mRecyclerView = findViewById(R.id.about_recyclerview);
        PackageInfo pInfo;
        ArrayList<String[]> aboutArrayList = new ArrayList<>();
        String versionCode = "";
        aboutArrayList.add(CustomListCreator.createStringArray(getString(R.string.about_docs)));

        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            // From API 28 the long version code is read; older releases only have the int field.
            // Example: versionName "2.1" with code 42 gives the row text "2.1 (42)".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = String.valueOf(pInfo.getLongVersionCode());
            } else {
                versionCode = String.valueOf(pInfo.versionCode);
            }
            String version = pInfo.versionName +  " ("  + versionCode + ")";
            aboutArrayList.add(CustomListCreator.createStringArray(getString(R.string.app_version), version));
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version row is left out and the error is only
            // logged.
            Timber.e(e, "Name not found");
        }
        aboutArrayList.add(CustomListCreator.createStringArray(getString(R.string.about_app_libraries)));
        aboutArrayList.add(CustomListCreator.createStringArray(getString(R.string.new_version_dialog_title)));
        aboutArrayList.add(CustomListCreator.createStringArray(getString(R.string.about_show_first_start)));
        aboutArrayList.add(CustomListCreator.createStringArray(getString(R.string.terms_of_use)));
        aboutArrayList.add(CustomListCreator.createStringArray(getString(R.string.nav_report_bug_idea)));

        CustomListCreator.getInstance(this, mRecyclerView, aboutArrayList, (v, position) -> {
            // Position 1, the version row, has no case, so tapping it does nothing.
            switch (position) {
                case 2: //Licenses
                    showLibraries();
                    break;
                case 3: //NewVersionDialog
                    newVersionDialog(this);
                    break;
                case 4: //FirstStart
                    Intent intent = new Intent(getApplicationContext(), FirstStartActivity.class);
                    startActivity(intent);
                    // finish() closes this screen so it is not left beneath the first-start flow.
                    finish();
                    break;
                case 5: //TermsOfUse
                    showTermsOfUse(this);
                    break;
                case 6: // Report bug & Feature req
                    // ACTION_SENDTO with a mailto Uri limits the chooser to email apps; the
                    // subject is fixed and the body starts empty.
                    Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","feedback@support.example", null));
                    email.putExtra(Intent.EXTRA_SUBJECT, "Alarm Clock MQTT bug/idea");
                    email.putExtra(Intent.EXTRA_TEXT, "");
                    startActivity(Intent.createChooser(email, "Send email..."));
                    break;
                case 0: //Docs
                    launchDocs();
                    break;
            }
        });
    }

    private void launchDocs() {
        Intent docs = new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.example/"));
        startActivity(docs);
    }

    /**
     * The text sits in a padded vertical LinearLayout inside a ScrollView, so long terms scroll
     * within the dialog.
     */
    public static void showTermsOfUse(Context context) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle(R.string.terms_of_use);
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(50, 20, 50, 20);

        TextView textMessage = new TextView(context);
        textMessage.setText(context.getString(R.string.terms_of_use_text));
        linearLayout.addView(textMessage);

        // The empty listener keeps the default behaviour: the button only dismisses the dialog.
        alertBuilder.setPositiveButton(R.string.settings_ok, ((dialog, which) -> {}));

        ScrollView scrollView = new ScrollView(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        scrollView.setLayoutParams(params);
        scrollView.addView(linearLayout);

        alertBuilder.setView(scrollView);
        alertBuilder.show();
    }

    private void showLibraries() {
        Intent activity = new Intent(this, LibrariesActivity.class);
        startActivity(activity);
    }

    /**
     * Shows the new-version text in a padded, scrollable TextView. Only pressing OK writes 9 under
     * the "app_version_name" preference key; cancelling with back or an outside tap stores
     * nothing.
     */
    public static void newVersionDialog(Context context) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle(context.getString(R.string.new_version_dialog_title));
        int textPadding = 60;
        ScrollView scrollView = new ScrollView(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        scrollView.setLayoutParams(params);
        TextView textMessage = new TextView(context);
        textMessage.setPadding(textPadding, 25, textPadding, 26);
        // getText, unlike getString, keeps any styling markup in the string resource.
        textMessage.setText(context.getText(R.string.new_version_dialog_text));

        alertBuilder.setPositiveButton(R.string.settings_ok, (dialog, which) ->
                DataModel.getDataModel().getPreferences().setInt("app_version_name", 9));

        scrollView.addView(textMessage);
        alertBuilder.setView(scrollView);
        alertBuilder.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled by returning true, but only the Up (home) button acts,
        // closing the screen.
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        return true;
    }

}
