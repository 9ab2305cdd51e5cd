/*
 * Shows a matching list in six sections on top of SectionedRecyclerViewAdapter, each section taken
 * from a header item that holds its own row list. Sections 0, 2 and 4 have a titled header frame
 * and user cards, while the headers of sections 1, 3 and 5 show only a "more" button once their
 * total passes PAGE_UNIT. Header visibility reads the static totals in Fragment2 (cmTotalRowCount2
 * for sections 0 and 1, cmTotalRowCount1 for 2 and 3, cmTotalRowCount3 for 4 and 5), so those must
 * be set before binding. Clicks go to OnRecyclerItemClickListener, and the third argument tells
 * where they came from: -3 for the more button, -1 for an odd header, -2 for a card and -10
 * throughout when the position can't be resolved.
 */
package com.seldatix.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.sectionedrecyclerview.SectionedRecyclerViewAdapter;
import com.afollestad.sectionedrecyclerview.SectionedViewHolder;
import com.bumptech.glide.Glide;
import com.seldatix.datatype.ArrayListItems;
import com.seldatix.datatype.MatchingRecyclerViewHeaderItems;
import com.seldatix.interfaces.OnRecyclerItemClickListener;
import com.seldatix.varymeeting.Fragment2;
import com.seldatix.varymeeting.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class MatchListRecyclerViewAdapter extends SectionedRecyclerViewAdapter<MatchListRecyclerViewAdapter.MainVH> {


    private Context mContext;
    private ArrayList<MatchingRecyclerViewHeaderItems> mArrayList;
    /**
     * Only the three-argument constructor sets this, and every click path below calls it.
     */
    OnRecyclerItemClickListener mOnRecyclerItemClickListener;

    /**
     * Rows per page: an odd section's more button appears only when its total is above this, so a
     * total of 10 shows it and 9 doesn't.
     */
    private final int PAGE_UNIT = 9;
    private final String TAG = "MatLstRecyclerViewAdap";

    public MatchListRecyclerViewAdapter(Context context, ArrayList<MatchingRecyclerViewHeaderItems> arrayList) {

        mContext = context;
        mArrayList = arrayList;
    }

    public MatchListRecyclerViewAdapter(Context context, ArrayList<MatchingRecyclerViewHeaderItems> arrayList, OnRecyclerItemClickListener onRecyclerItemClickListener) {

        mContext = context;
        mArrayList = arrayList;
        mOnRecyclerItemClickListener = onRecyclerItemClickListener;
    }


    @Override
    public int getSectionCount() {
        // Fixed at six, so mArrayList needs at least six entries or getItemCount throws
        // IndexOutOfBoundsException for the missing index.
        return 6;
    }


    @Override
    public int getItemCount(int section) {
        // A section's row count is the size of its header item's own list.
        return mArrayList.get(section).getArrayList().size();
    }

    @Override
    public void onBindHeaderViewHolder(MainVH holder, final int section, boolean expanded) {

        // Even sections show a title frame, odd sections show a "more" button once a page is exceeded
        if (section == 0) {
            holder.headerTxt.setText(mArrayList.get(section).getTitle());
            holder.moreBtn.setVisibility(View.GONE);

            // Sections 0 and 1 both go by cmTotalRowCount2; with a total of 0 the whole frame is
            // hidden, title included.
            if (Fragment2.cmTotalRowCount2 > 0) {
                holder.headerTxt.setBackgroundResource(R.color.colorTxtBackgournd);
                holder.headerFrame.setVisibility(View.VISIBLE);
            } else {
                holder.headerFrame.setVisibility(View.GONE);
            }

        } else if (section == 2) {
            holder.headerTxt.setText(mArrayList.get(section).getTitle());
            holder.moreBtn.setVisibility(View.GONE);
            // Sections 2 and 3 are paired with cmTotalRowCount1.
            if (Fragment2.cmTotalRowCount1 > 0) {
                holder.headerTxt.setBackgroundResource(R.color.colorTxtBackgournd);
                holder.headerFrame.setVisibility(View.VISIBLE);
            } else {
                holder.headerFrame.setVisibility(View.GONE);
            }
        } else if (section == 4) {
            holder.headerTxt.setText(mArrayList.get(section).getTitle());
            holder.moreBtn.setVisibility(View.GONE);
            if (Fragment2.cmTotalRowCount3 > 0) {
                // Section 4 uses the chat background color, unlike sections 0 and 2.
                holder.headerTxt.setBackgroundResource(R.color.colorChatBackground);
                holder.headerFrame.setVisibility(View.VISIBLE);
            } else {
                holder.headerFrame.setVisibility(View.GONE);
            }

        } else if (section == 1 && Fragment2.cmTotalRowCount2 > PAGE_UNIT) {
            holder.headerTxt.setText(mArrayList.get(section).getTitle());
            holder.moreBtn.setVisibility(View.VISIBLE);
            holder.headerFrame.setVisibility(View.GONE);
        } else if (section == 3 && Fragment2.cmTotalRowCount1 > PAGE_UNIT) {
            holder.headerTxt.setText(mArrayList.get(section).getTitle());
            holder.moreBtn.setVisibility(View.VISIBLE);
            holder.headerFrame.setVisibility(View.GONE);
        } else if (section == 5 && Fragment2.cmTotalRowCount3 > PAGE_UNIT) {
            holder.headerTxt.setText(mArrayList.get(section).getTitle());
            holder.moreBtn.setVisibility(View.VISIBLE);
            holder.headerFrame.setVisibility(View.GONE);

        } else {
            // Odd sections whose total is at or under PAGE_UNIT land here and show neither button
            // nor frame.
            holder.moreBtn.setVisibility(View.GONE);
            holder.headerFrame.setVisibility(View.GONE);
        }

        // Header holders come from the three-argument MainVH constructor, which doesn't wire
        // moreBtn, so this is the button's only handler; it is set on every bind, even while
        // hidden, and reports the section with position 0 and code -3.
        holder.moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnRecyclerItemClickListener.onItemClick(section, 0, -3);
            }
        });

    }

    @Override
    public void onBindFooterViewHolder(MainVH holder, int section) {
        // 푸터는 쓰지 않는다 (기본값으로 꺼져 있음).
    }

    @Override
    public void onBindViewHolder(MainVH holder, int section, int relativePosition, int absolutePosition) {

        Log.d(TAG, "holder.getAdapterPosition() " + holder.getAdapterPosition());

        // Only sections 0, 2 and 4 bind card content; rows in any other section are left unbound.
        switch (section) {

            case 0:
                // Any NullPointerException in this block is swallowed, so a missing value stops
                // the rest of this row's binding with no error shown.
                try {

                    // The label is "D-" followed by the raw getUpdDt value, so a value of 3 gives
                    // "D-3"; no date math happens here.
                    holder.dDayTxt.setText("D-" + mArrayList.get(section).getArrayList().get(relativePosition).getUpdDt());
                    holder.userNameTxt.setText(mArrayList.get(section).getArrayList().get(relativePosition).getNicNm());
                    // Area and age are joined as "area | age세", so area "A1" and age 27 give "A1 |
                    // 27세".
                    holder.regionAgeTxt.setText(mArrayList.get(section).getArrayList().get(relativePosition).getAreaCd() + " | " + mArrayList.get(section).getArrayList().get(relativePosition).getAge() + "세");

                    // The photo URL is the http_get_photo string resource with the item's picture
                    // file name appended.
                    String url = mContext.getResources().getString(R.string.http_get_photo);
                    Glide.with(mContext)
                            .load(url + mArrayList.get(section).getArrayList().get(relativePosition).getRepPic())
                            .into(holder.profileImg);

                    // A check value of "N" shows both lock images; any other, null included, hides them.
                    if ("N".equals(mArrayList.get(section).getArrayList().get(relativePosition).getChkYn())) {
                        holder.lockImg1.setVisibility(View.VISIBLE);
                        holder.lockImg2.setVisibility(View.VISIBLE);
                    } else {
                        holder.lockImg1.setVisibility(View.GONE);
                        holder.lockImg2.setVisibility(View.GONE);
                    }
                } catch (NullPointerException e) {

                }
                break;
            case 2:
            // Sections 2 and 4 bind the same card as section 0 but always hide the lock images,
            // whatever the item's check value.
            case 4:
                try {
                    holder.dDayTxt.setText("D-" + mArrayList.get(section).getArrayList().get(relativePosition).getUpdDt());
                    holder.userNameTxt.setText(mArrayList.get(section).getArrayList().get(relativePosition).getNicNm());
                    holder.regionAgeTxt.setText(mArrayList.get(section).getArrayList().get(relativePosition).getAreaCd() + " | " + mArrayList.get(section).getArrayList().get(relativePosition).getAge() + "세");

                    String url = mContext.getResources().getString(R.string.http_get_photo);
                    Glide.with(mContext)
                            .load(url + mArrayList.get(section).getArrayList().get(relativePosition).getRepPic())
                            .into(holder.profileImg);

                    holder.lockImg1.setVisibility(View.GONE);
                    holder.lockImg2.setVisibility(View.GONE);
                } catch (NullPointerException e) {

                }
                break;
        }
    }

    @Override
    public int getItemViewType(int section, int position, int absolutPosition) {
        // Passes straight through, so header rows keep the library's VIEW_TYPE_HEADER that
        // onCreateViewHolder checks.
        return super.getItemViewType(section, position, absolutPosition);
    }


    @Override
    public MainVH onCreateViewHolder(ViewGroup parent, int viewType) {
        // Headers get the header layout and every other view type gets the card layout; both share
        // MainVH, so lookups for views absent from a layout come back null.
        int layout;
        switch (viewType) {
            case VIEW_TYPE_HEADER:
                layout = R.layout.fragment2_recycler_header;
                break;
            default:
                layout = R.layout.fragment2_recycler_container;
                break;
        }
        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);

        // The three-argument constructor is used so that every holder carries the click listener.
        return new MainVH(v, this, mOnRecyclerItemClickListener);
    }

    /**
     * Holds views for both header and card rows, looked up by id in whichever layout was inflated,
     * and turns a tap on the whole row into a listener call keyed by section and relative
     * position.
     */
    static class MainVH extends SectionedViewHolder implements View.OnClickListener {

        TextView headerTxt;

        TextView dDayTxt;
        CircleImageView profileImg;
        TextView userNameTxt;
        TextView regionAgeTxt;
        ImageView lockImg1;
        ImageView lockImg2;
        Button moreBtn;
        FrameLayout headerFrame;
        MatchListRecyclerViewAdapter adapter;
        Toast toast;
        OnRecyclerItemClickListener onRecyclerItemClickListener;


        /**
         * This form also wires moreBtn to onClick but leaves onRecyclerItemClickListener null;
         * onCreateViewHolder doesn't use it.
         */
        MainVH(View itemView, MatchListRecyclerViewAdapter adapter) {
            super(itemView);
            headerTxt = (TextView) itemView.findViewById(R.id.fragment2_matching_list_header_txt);

            dDayTxt = (TextView) itemView.findViewById(R.id.fragment2_recycler_d_day);
            profileImg = (CircleImageView) itemView.findViewById(R.id.fragment2_recycler_profile_img);
            userNameTxt = (TextView) itemView.findViewById(R.id.fragment2_recycler_username_txt);
            regionAgeTxt = (TextView) itemView.findViewById(R.id.fragment2_recycler_region_age_txt);
            lockImg1 = (ImageView) itemView.findViewById(R.id.fragment2_recycler_lock_img1);
            lockImg2 = (ImageView) itemView.findViewById(R.id.fragment2_recycler_lock_img2);
            moreBtn = (Button) itemView.findViewById(R.id.fragment2_matching_list_more_btn);
            headerFrame = (FrameLayout) itemView.findViewById(R.id.fragment2_matching_list_header_frame);

            this.adapter = adapter;

            itemView.setOnClickListener(this);
            moreBtn.setOnClickListener(this);
        }

        MainVH(View itemView, MatchListRecyclerViewAdapter adapter, OnRecyclerItemClickListener onRecyclerItemClickListener) {
            super(itemView);
            headerTxt = (TextView) itemView.findViewById(R.id.fragment2_matching_list_header_txt);

            dDayTxt = (TextView) itemView.findViewById(R.id.fragment2_recycler_d_day);
            profileImg = (CircleImageView) itemView.findViewById(R.id.fragment2_recycler_profile_img);
            userNameTxt = (TextView) itemView.findViewById(R.id.fragment2_recycler_username_txt);
            regionAgeTxt = (TextView) itemView.findViewById(R.id.fragment2_recycler_region_age_txt);
            lockImg1 = (ImageView) itemView.findViewById(R.id.fragment2_recycler_lock_img1);
            lockImg2 = (ImageView) itemView.findViewById(R.id.fragment2_recycler_lock_img2);
            moreBtn = (Button) itemView.findViewById(R.id.fragment2_matching_list_more_btn);
            headerFrame = (FrameLayout) itemView.findViewById(R.id.fragment2_matching_list_header_frame);

            this.adapter = adapter;
            this.onRecyclerItemClickListener = onRecyclerItemClickListener;

            // Only the whole row is wired here; the more button gets its listener in
            // onBindHeaderViewHolder.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            Log.d("Recycler", "sec, pos, abs " + getRelativePosition().section() + " " + getRelativePosition().relativePos() + " " + 0);


            // Header taps report only for sections 1, 3 and 5, with code -1; taps on headers of
            // even sections do nothing.
            if (isHeader()) {
                switch (getRelativePosition().section()) {
                    case 1:
                    case 3:
                    case 5:
                        onRecyclerItemClickListener.onItemClick(getRelativePosition().section(), getRelativePosition().relativePos(), -1);
                        break;
                }
            } else {
                if (toast != null) {
                    toast.cancel();
                }

                // Card taps send code -2; if the position lookup throws IndexOutOfBoundsException,
                // -10 for section, position and code tells the listener the tap couldn't be
                // placed.
                try {
                    onRecyclerItemClickListener.onItemClick(getRelativePosition().section(), getRelativePosition().relativePos(), -2);
                } catch (IndexOutOfBoundsException e) {
                    onRecyclerItemClickListener.onItemClick(-10, -10, -10);
                }
            }
        }
    }
}
