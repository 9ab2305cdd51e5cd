/*
 * Binds a list of products to list rows, each showing the product name, a berry count, the fee and
 * a second fee drawn with a strike-through. getView reuses recycled rows through a holder kept in
 * the row's tag, so the four lookups by id run once per inflated row rather than on every bind.
 */
package com.seldatix.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.seldatix.datatype.ArrayListItems;
import com.seldatix.varymeeting.R;

import java.util.ArrayList;

/**
 * 베리 상품 목록: 상품명, 베리 수, 판매가(pdFee)와 정가(pdForFee, 취소선)를 한 줄에 보여준다.
 * getItem 은 그 자리의 상품 ArrayListItems 를 돌려준다.
 */
public class ChargeBerryAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * The adapter keeps the caller's list itself rather than a copy, so after changing that list
     * the caller must call notifyDataSetChanged.
     */
    private ArrayList<ArrayListItems> mArrayList;

    public ChargeBerryAdapter(Context context, ArrayList<ArrayListItems> arrayList) {
        mContext = context;
        mArrayList = arrayList;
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
        // The position doubles as the id, so ids shift whenever entries are added or removed ahead
        // of a row.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProductViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_charge_berry_items, parent, false);
            viewHolder = new ProductViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ProductViewHolder) convertView.getTag();
        }

        ArrayListItems item = mArrayList.get(position);
        viewHolder.nameTxt.setText(item.getPdNm());
        viewHolder.berryTxt.setText(item.getBerry() + "베리");
        viewHolder.feeTxt.setText(item.getPdFee() + "원");
        viewHolder.forFeeTxt.setText(item.getPdForFee() + "원");
        // The strike flag is ORed into the existing flags, which keeps any other flags and does
        // nothing extra on a recycled row that already has it.
        viewHolder.forFeeTxt.setPaintFlags(viewHolder.forFeeTxt.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        return convertView;
    }

    private class ProductViewHolder {
        TextView nameTxt, berryTxt, feeTxt, forFeeTxt;

        private ProductViewHolder(View item) {
            nameTxt = (TextView) item.findViewById(R.id.charge_berry_items_name_txt);
            berryTxt = (TextView) item.findViewById(R.id.charge_berry_items_berry_txt);
            feeTxt = (TextView) item.findViewById(R.id.charge_berry_items_fee_txt);
            forFeeTxt = (TextView) item.findViewById(R.id.charge_berry_items_for_fee_txt);
        }
    }
}
