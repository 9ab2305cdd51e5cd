/*
 * Fills a list of contacts from a shared ArrayList, with each row showing a name, a phone number
 * formatted by GetUtilNumber and a check box. Rows are recycled through a holder kept in the row's
 * tag, and each row's three child views carry the row position as their own tag. A click on any of
 * them reports that position and the opposite of the item's current check state to the supplied
 * listener. The adapter never writes the check state itself, so the list only changes if the
 * listener updates the item.
 */
package com.seldatix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.seldatix.datatype.ContactItems;
import com.seldatix.interfaces.OnBooleanPosClickListener;
import com.seldatix.util.GetUtilNumber;
import com.seldatix.varymeeting.R;

import java.util.ArrayList;

public class ContactBaseAdapter extends BaseAdapter implements View.OnClickListener {

    private Context mContext;
    /**
     * Held by reference, so getCount and getView read whatever the list holds at the time they
     * run.
     */
    private ArrayList<ContactItems> mArrayList;
    private OnBooleanPosClickListener mOnBooleanClickListener;

    public ContactBaseAdapter(Context context, ArrayList<ContactItems> arrayList, OnBooleanPosClickListener onBooleanClickListener) {
        mContext = context;
        mArrayList = arrayList;
        mOnBooleanClickListener = onBooleanClickListener;
    }

    @Override
    public int getCount() {
        return mArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return mArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids can't tell rows apart and callers go by position instead.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        ContactViewHolder mContactViewHolder;
        // A row is inflated and its holder built only when there is no recycled view; a recycled
        // row reuses the cached lookups from its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.activity_except_friend_list_items, parent, false);
            mContactViewHolder = new ContactViewHolder(convertView);
            convertView.setTag(mContactViewHolder);
        } else
            mContactViewHolder = (ContactViewHolder) convertView.getTag();

        mContactViewHolder.nameTxt.setText(mArrayList.get(position).getName());
        mContactViewHolder.phoneTxt.setText(new GetUtilNumber().getPhoneNumber(mArrayList.get(position).getPhone()));
        // The box is always reset from the item, so a toggle made by the tap itself lasts only
        // until the row is bound again.
        mContactViewHolder.checkBox.setChecked(mArrayList.get(position).isCheck());

        // The row position is kept in the tag so onClick can find the item
        mContactViewHolder.nameTxt.setTag(position);
        mContactViewHolder.phoneTxt.setTag(position);
        mContactViewHolder.checkBox.setTag(position);

        mContactViewHolder.nameTxt.setOnClickListener(this);
        mContactViewHolder.phoneTxt.setOnClickListener(this);
        mContactViewHolder.checkBox.setOnClickListener(this);
        return convertView;
    }

    private class ContactViewHolder {
        TextView nameTxt;
        TextView phoneTxt;
        CheckBox checkBox;

        private ContactViewHolder(View item) {
            nameTxt = (TextView) item.findViewById(R.id.except_friend_list_items_name_txt);
            phoneTxt = (TextView) item.findViewById(R.id.except_friend_list_items_phone_txt);
            checkBox = (CheckBox) item.findViewById(R.id.except_friend_list_items_check);
        }
    }

    @Override
    public void onClick(View v) {
        // The tag is the Integer set in getView, unboxed by the cast; an item whose isCheck() is
        // true sends false, and the other way round.
        mOnBooleanClickListener.onBooleanClickListener((int) v.getTag(), !mArrayList.get((int) v.getTag()).isCheck());
    }

}
