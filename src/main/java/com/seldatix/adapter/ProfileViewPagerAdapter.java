/*
 * Pages through up to six profile pictures whose file names sit in a string map under the keys
 * mbrPicFlNm1 to mbrPicFlNm6, with each page loading its picture through Glide from the
 * http_get_photo base URL. The page count comes from the map: the highest slot that is present and
 * not set to "true". In normal mode a plain ImageView shows the picture, and a click on it calls
 * the adapter listener. In full mode a zoomable PhotoView fills the page, and a tap through its
 * attacher calls the same listener. Each page view is added to and removed from the container
 * here, and that view is itself the key object the pager tracks.
 */
package com.seldatix.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.seldatix.interfaces.OnAdapterClickListener;
import com.seldatix.varymeeting.R;

import java.util.HashMap;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ProfileViewPagerAdapter extends PagerAdapter {

    private Context mContext;
    /**
     * Read by both instantiateItem and getCount on every call, so they see the map's current
     * contents.
     */
    HashMap<String, String> mMatchMap;
    OnAdapterClickListener mOnAdapterClickListener;
    /**
     * Fixed at construction; it picks which of the page layout's two image views is shown and
     * loaded.
     */
    boolean mFullMode;

    /**
     * Replaced for each page built in full mode, so it refers only to the most recently created
     * page's attacher.
     */
    PhotoViewAttacher mAttacher;


    public ProfileViewPagerAdapter(Context context, HashMap<String, String> matchMap, OnAdapterClickListener onAdapterClickListener, boolean fullMode) {
        mContext = context;
        mMatchMap = matchMap;
        mOnAdapterClickListener = onAdapterClickListener;
        mFullMode = fullMode;
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated without attaching; the page is added to the container at the end, after loading
        // has started.
        final ViewGroup layout = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.profile_viewpager_container, container, false);

        final ImageView imgView = (ImageView) layout.findViewById(R.id.main_viewpager1_profile_viewpager_container_img);
        final PhotoView photoView = (PhotoView) layout.findViewById(R.id.main_viewpager1_profile_viewpager_container_photoview);


        // In full mode the plain image view is hidden and the attacher zooms the visible PhotoView.
        // It takes the touches there, so a tap reaches the listener through the attacher.
        if (mFullMode) {
            // The PhotoView is stretched to full height before it is shown, while normal mode
            // keeps the layout's own sizes and visibility.
            photoView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            photoView.setVisibility(View.VISIBLE);
            imgView.setVisibility(View.GONE);

            mAttacher = new PhotoViewAttacher(photoView);
            mAttacher.setScaleType(ImageView.ScaleType.FIT_CENTER);
            mAttacher.update();
            mAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    mOnAdapterClickListener.onAdapterClick();
                }
            });
        }

        String url = mContext.getResources().getString(R.string.http_get_photo);
        // An IllegalArgumentException from the Glide calls is swallowed, and the page is still
        // added, just without a picture.
        try {
            if (!mFullMode) {
                // Position maps to the slot one higher, so position 0 loads mbrPicFlNm1 and
                // position 5 loads mbrPicFlNm6, and later positions load nothing; a missing key
                // turns into the text "null" at the end of the URL through string concatenation.
                switch (position) {

                    case 0:
                        Glide.with(mContext)
                                .load(url + mMatchMap.get("mbrPicFlNm1"))
                                .fitCenter()
                                .into(imgView);
                        break;
                    case 1:
                        Glide.with(mContext)
                                .load(url + mMatchMap.get("mbrPicFlNm2"))
                                .fitCenter()
                                .into(imgView);
                        break;
                    case 2:
                        Glide.with(mContext)
                                .load(url + mMatchMap.get("mbrPicFlNm3"))
                                .fitCenter()
                                .into(imgView);
                        break;
                    case 3:
                        Glide.with(mContext)
                                .load(url + mMatchMap.get("mbrPicFlNm4"))
                                .fitCenter()
                                .into(imgView);
                        break;
                    case 4:
                        Glide.with(mContext)
                                .load(url + mMatchMap.get("mbrPicFlNm5"))
                                .fitCenter()
                                .into(imgView);
                        break;
                    case 5:
                        Glide.with(mContext)
                                .load(url + mMatchMap.get("mbrPicFlNm6"))
                                .fitCenter()
                                .into(imgView);
                        break;
                }
            } else {
                // Same slot mapping as above, but loaded into the PhotoView so the attacher can
                // zoom it.
                switch (position) {

                    case 0:
                        Glide.with(mContext)
                                .load(url + mMatchMap.get("mbrPicFlNm1"))
                                .fitCenter()
                                .into(photoView);
                        break;
                    case 1:
                        Glide.with(mContext)
                                .load(url + mMatchMap.get("mbrPicFlNm2"))
                                .fitCenter()
                                .into(photoView);
                        break;
                    case 2:
                        Glide.with(mContext)
                                .load(url + mMatchMap.get("mbrPicFlNm3"))
                                .fitCenter()
                                .into(photoView);
                        break;
                    case 3:
                        Glide.with(mContext)
                                .load(url + mMatchMap.get("mbrPicFlNm4"))
                                .fitCenter()
                                .into(photoView);
                        break;
                    case 4:
                        Glide.with(mContext)
                                .load(url + mMatchMap.get("mbrPicFlNm5"))
                                .fitCenter()
                                .into(photoView);
                        break;
                    case 5:
                        Glide.with(mContext)
                                .load(url + mMatchMap.get("mbrPicFlNm6"))
                                .fitCenter()
                                .into(photoView);
                        break;
                }
            }
        } catch (IllegalArgumentException e) {
        }
        // Set in both modes, but in full mode imgView is hidden, so taps arrive only through the
        // attacher.
        imgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnAdapterClickListener.onAdapterClick();
            }
        });
        // The page is added here and removed in destroyItem, which casts the returned object back
        // to this same view.
        container.addView(layout);

        return layout;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return super.getPageTitle(position);
    }

    /**
     * Slots are checked from 6 down, stopping at the first hit: with slots 1 to 3 filled and slot
     * 4 set to "true" the count is 3. Gaps below the highest slot still count, so slots 1 and 3
     * alone give 3 pages. A key present with a null value throws NullPointerException at equals.
     */
    @Override
    public int getCount() {
        // The highest picture slot present with a value other than "true" gives the page count
        return mMatchMap.containsKey("mbrPicFlNm6") && !mMatchMap.get("mbrPicFlNm6").equals("true") ? 6 :
                mMatchMap.containsKey("mbrPicFlNm5") && !mMatchMap.get("mbrPicFlNm5").equals("true") ? 5 :
                        mMatchMap.containsKey("mbrPicFlNm4") && !mMatchMap.get("mbrPicFlNm4").equals("true") ? 4 :
                                mMatchMap.containsKey("mbrPicFlNm3") && !mMatchMap.get("mbrPicFlNm3").equals("true") ? 3 :
                                        mMatchMap.containsKey("mbrPicFlNm2") && !mMatchMap.get("mbrPicFlNm2").equals("true") ? 2 :
                                                mMatchMap.containsKey("mbrPicFlNm1") && !mMatchMap.get("mbrPicFlNm1").equals("true") ? 1 : 0;
    }

    /**
     * Works because instantiateItem returns the inflated page view itself as the key.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
