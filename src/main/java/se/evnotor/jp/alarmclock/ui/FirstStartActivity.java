package se.evnotor.jp.alarmclock.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.adapter.IntroAdapter;
import se.evnotor.jp.alarmclock.data.DataModel;

/**
 * Intro pager shown on first start. Finishing its last page sets first_info_seen_key, which
 * AlarmsActivity2 checks on every launch.
 */
public class FirstStartActivity extends AppCompatActivity {
    private static final String TAG = FirstStartActivity.class.getCanonicalName();

    private ViewPager2 mViewPager;
    private LinearLayout mDotsLayout;
    private TextView[] mDots;
    private Button mNextBtn, mPrevBtn;

    private int mCurrentPage = 0;

    private IntroAdapter mIntroAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_first_start);

        mViewPager = findViewById(R.id.intro_viewpager);

        mDotsLayout = findViewById(R.id.dots_layout);
        // Initial dot shown before the pager sets up the dots
        final TextView emptyDot = new TextView(this);
        emptyDot.setText(Html.fromHtml("&#8226;"));
        emptyDot.setTextSize(35);
        emptyDot.setTextColor(getResources().getColor(R.color.start_dots_gray));
        // This placeholder dot is removed by the first addDots call.
        mDotsLayout.addView(emptyDot);

        // Buttons
        mNextBtn = findViewById(R.id.next_btn);
        mPrevBtn = findViewById(R.id.prev_btn);

        mIntroAdapter = new IntroAdapter(this);

        mViewPager.setPageTransformer(new DepthPageTransformer());
        mViewPager.setAdapter(mIntroAdapter);
        mViewPager.registerOnPageChangeCallback(viewListener);
        // Jumping to page 1 and back makes the pager report page 0 as newly selected, so
        // onPageSelected builds the dots and button states. Setting 0 while already on 0 would
        // report nothing. This needs at least two pages.
        mViewPager.setCurrentItem(1, false);
        mViewPager.setCurrentItem(0, false);

        // Add listener to the buttons
        mNextBtn.setOnClickListener((View v) -> {
            // The finish check uses the adapter count, while the button label uses mDots, which is
            // sized from mListTitles. The two must have the same length.
            if(mCurrentPage == (mIntroAdapter.getItemCount()-1)) {
                // Last page
                DataModel.getDataModel().getPreferences().setBoolean("first_info_seen_key", true);
                // The flag is set before AlarmsActivity2 starts, or it would send the user
                // straight back here.
                startActivity(new Intent(FirstStartActivity.this, AlarmsActivity2.class));
                finish(); // Make sure we don't return to here
            } else {
                mViewPager.setCurrentItem(mCurrentPage + 1, true);
            }
        });

        mPrevBtn.setOnClickListener((View v) -> {
            // This never runs on page 0, because the button is disabled and hidden there.
            mViewPager.setCurrentItem(mCurrentPage - 1, true);
        });
    }

    public void addDots(int position) {
        // The dots are rebuilt on every page change. position must be below mListTitles.length.
        mDots = new TextView[mIntroAdapter.mListTitles.length];
        mDotsLayout.removeAllViews();

        for(int i = 0; i < mDots.length; i++) {
            // Creates a new view and adds it to the list holding them as
            // TextView since they should be dark
            mDots[i] = new TextView(this);
            mDots[i].setText(Html.fromHtml("&#8226;"));
            mDots[i].setTextSize(35);
            mDots[i].setTextColor(getResources().getColor(R.color.start_dots_gray));

            // Adds the new page to the layout
            mDotsLayout.addView(mDots[i]);
        }

        if(mDots.length > 0) {
            mDots[position].setTextColor(getResources().getColor(android.R.color.white));
        }
    }

    ViewPager2.OnPageChangeCallback viewListener = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            addDots(position);
            mCurrentPage = position;

            mNextBtn.setEnabled(true);

            mNextBtn.setText( (position == (mDots.length - 1)) ? getString(R.string.intro_finish) : getString(R.string.intro_next));

            mPrevBtn.setEnabled( !(position == 0) );
            mPrevBtn.setText((position == 0) ? "" : getString(R.string.intro_prev));
            mPrevBtn.setVisibility((position == 0) ? View.INVISIBLE : View.VISIBLE);
        }
    };

    public class DepthPageTransformer implements ViewPager2.PageTransformer {
        private static final float MIN_SCALE = 0.75f;

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            if (position < -1f) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0f);
            } else if (position <= 0f) { // [-1,0]
                // Use the default slide transition when moving to the left page
                view.setAlpha(1f);
                // These reset every property the right-hand branch changes, because page views are
                // reused across positions.
                view.setTranslationX(0f);
                view.setTranslationZ(0f);
                view.setScaleX(1f);
                view.setScaleY(1f);
            } else if (position <= 1f) { // (0,1]
                // Fade the page out.
                view.setAlpha(1 - position);
                // Counteract the default slide transition
                view.setTranslationX(pageWidth * -position);
                // Move it behind the left page
                view.setTranslationZ(-1f);

                // Scale the page down (between MIN_SCALE and 1)
                float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
                // Example at position 0.5: alpha is 0.5, the translation of -0.5 page widths holds
                // the page in place, and scale is 0.75 + 0.25 * 0.5 = 0.875.
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);
            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0f);
            }
        }
    }
}
