package se.evnotor.jp.alarmclock.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import se.evnotor.jp.alarmclock.R;
import se.evnotor.jp.alarmclock.data.DataModel;
import se.evnotor.jp.alarmclock.ui.AboutActivity;

/**
 * Adapter for viewpager in intro
 */
public class IntroAdapter extends RecyclerView.Adapter<IntroAdapter.ViewHolder> {
    /** The descriptions for each intro view */
    private String[] mListDesc;
    /** The titles for each intro view */
    public String[] mListTitles;
    /** The inflater for the views to infltate */
    private LayoutInflater mInflater;
    /** The context */
    private Context mContext;
    /** The position of the docs button */
    private static final int DOCS_POSITION = 2;
    /** The position of the terms of use button */
    private static final int TERMS_POSITION = 3;
    /** The address of the documentation */
    private static final String DOCS_ADRESS = "https://alarmclock-docs.example/";

    /**
     * Default constuctor
     * @param context The context
     */
    public IntroAdapter(Context context){
        // The strings come from the DataModel context, not the constructor argument. Both arrays
        // must keep the same length and order, because the count comes from mListTitles and
        // binding indexes both arrays.
        mListTitles = new String[]{
                DataModel.getDataModel().getContext().getString(R.string.app_name),
                DataModel.getDataModel().getContext().getString(R.string.intro_requests_title),
                DataModel.getDataModel().getContext().getString(R.string.intro_docs_title),
                DataModel.getDataModel().getContext().getString(R.string.intro_outro_title)
        };
        mListDesc = new String[]{
                DataModel.getDataModel().getContext().getString(R.string.intro_first_desc),
                DataModel.getDataModel().getContext().getString(R.string.intro_request_desc),
                DataModel.getDataModel().getContext().getString(R.string.intro_docs_desc),
                DataModel.getDataModel().getContext().getString(R.string.intro_outro_desc)
        };
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.intro_slide, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        //Change image, title and description
        holder.imageView.setImageResource(R.drawable.alarmlogoimage);
        // LayoutParams height is in pixels, so 400 is not scaled by density. Without
        // requestLayout() the changed height would wait for some later layout pass.
        holder.imageView.getLayoutParams().height = 400;
        holder.imageView.requestLayout();

        // Slide N takes title N and description N, so an entry added to only one array shifts the
        // text pairs.
        holder.titleView.setText(mListTitles[position]);
        holder.descView.setText(mListDesc[position]);

        //Setup and show the docs/terms button after each position
        switch (position){
            // With four slides, DOCS_POSITION 2 and TERMS_POSITION 3 are the last two. Every
            // branch sets visibility because recycled holders keep the button from an earlier
            // slide.
            case DOCS_POSITION:
                holder.docsButton.setVisibility(View.VISIBLE);
                holder.docsButton.setText(R.string.about_docs);
                break;
            case TERMS_POSITION:
                holder.docsButton.setVisibility(View.VISIBLE);
                holder.docsButton.setText(R.string.terms_of_use);
                break;
            default:
                holder.docsButton.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // The slide count comes from the titles alone.
        return mListTitles.length;
    }

    /**
     * The holder for each slide
     */
    class ViewHolder extends RecyclerView.ViewHolder{
        /** Layout for slide */
        LinearLayout linearLayout;
        /** Image */
        ImageView imageView;
        /** Title textview */
        TextView titleView;
        /** Description textview */
        TextView descView;
        /** Docs & terms button */
        Button docsButton;


        /**
         * The button handler chooses its action by position relative to the count: count - 2 opens
         * the docs and count - 1 shows the terms. With four slides that gives 4 - 2 = 2 and 4 - 1
         * = 3, which match DOCS_POSITION and TERMS_POSITION. Any other position does nothing.
         */
        ViewHolder (View itemView){
            super(itemView);
            linearLayout = itemView.findViewById(R.id.intro_slide_layout);
            imageView = itemView.findViewById(R.id.intro_image);
            titleView = itemView.findViewById(R.id.intro_title);
            descView = itemView.findViewById(R.id.intro_description);
            docsButton = itemView.findViewById(R.id.intro_docs_button);

            //Set listener to docs button
            //Can be docs- or terms onclick, depending on position
            docsButton.setOnClickListener(v -> {
                //If the position equals the docs position
                if(getAdapterPosition() == getItemCount() - 2){
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(DOCS_ADRESS));
                    mContext.startActivity(intent);
                }else if (getAdapterPosition() == getItemCount() - 1){
                    //Else act like terms of use pressed
                    AboutActivity.showTermsOfUse(mContext);
                }

            });
        }
    }

}
