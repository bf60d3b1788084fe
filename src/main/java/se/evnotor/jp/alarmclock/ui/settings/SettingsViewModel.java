package se.evnotor.jp.alarmclock.ui.settings;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Holds one LiveData string, set to a fixed value when created and returned as read-only LiveData
 * by getText.
 */
public class SettingsViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public SettingsViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("Settings fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
