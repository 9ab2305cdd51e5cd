/*
 * Renders a chat conversation as list rows. Messages live in the list handed to the constructor,
 * which add and remove keep in step with ArrayAdapter's own storage, while getCount and getItem
 * read only from that list. getView binds each position through a view holder kept in the row's
 * tag. It shows a date header only where the day part of the timestamp changes from the previous
 * message, and it picks the own-message or other-message layout by comparing the sender code with
 * the one stored at login. Tapping another member's profile picture passes true to the listener
 * registered through setOnProfileImgClickListener, which must be set before such a click.
 */
package com.seldatix.adapter;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.seldatix.datatype.ArrayListItems;
import com.seldatix.interfaces.OnBooleanClickListener;
import com.seldatix.varymeeting.LoginActivity;
import com.seldatix.varymeeting.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class ChatArrayAdapter extends ArrayAdapter implements OnBooleanClickListener{

    /**
     * Backing list for counts and lookups; the constructor assigns the caller's list itself, not a
     * copy, so add also appends to the caller's list.
     */
    ArrayList<ArrayListItems> mChatArray = new ArrayList<>();
    Context mContext;
    boolean myChat = false;
    OnBooleanClickListener onProfileImgClick;

    /**
     * super receives no items, so ArrayAdapter's internal list starts empty even when chatArray
     * already holds messages; only add and remove touch both lists.
     */
    public ChatArrayAdapter(Context context, int textViewResourceId, ArrayList<ArrayListItems> chatArray) {
        super(context, textViewResourceId);
        mContext = context;
        mChatArray = chatArray;
    }

    @Override
    public void add(Object object) {
        // The cast throws ClassCastException for anything that is not an ArrayListItems, before
        // either list changes.
        mChatArray.add((ArrayListItems) object);
        super.add(object);
    }

    @Override
    public void remove(@Nullable Object object) {
        // The item itself is removed from both lists, as ArrayAdapter's remove expects.
        mChatArray.remove(object);
        super.remove(object);
    }


    @Override
    public int getCount() {
        // Counts come from mChatArray rather than ArrayAdapter's list, so messages already in the
        // constructor's list are shown even though they were never passed to super.
        return this.mChatArray.size();
    }

    @Override
    public Object getItem(int index) {
        return this.mChatArray.get(index);
    }

    /**
     * One listener is shared by every row; it always reports true and does not say which row was
     * tapped.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onProfileImgClick.onBooleanClickListener(true);
        }
    };

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        MyViewHolder viewHolder;
        LayoutInflater inflater;

        // A recycled row already carries its holder in the tag, so findViewById runs only once per
        // inflated row.
        if (row == null) {
            inflater = LayoutInflater.from(mContext);
            row = inflater.inflate(R.layout.activity_chat_listview_container, parent, false);
            viewHolder = new MyViewHolder(row);
            row.setTag(viewHolder);
        } else {
           viewHolder = (MyViewHolder)row.getTag();
        }

        /* 날짜 Set */
        if(this.getCount()>0 && position==0) {
            viewHolder.dateLinear.setVisibility(View.VISIBLE);
            viewHolder.dateTxt.setText(getDate(mChatArray.get(position).getUpdDtm()));

        } else if(this.getCount()>1 && position>0) {
            if(getDateNotFormat(mChatArray.get(position-1).getUpdDtm()).equals(getDateNotFormat(mChatArray.get(position).getUpdDtm()))) {
                viewHolder.dateLinear.setVisibility(View.GONE);
            } else {
                viewHolder.dateLinear.setVisibility(View.VISIBLE);
                viewHolder.dateTxt.setText(getDate(mChatArray.get(position).getUpdDtm()));
            }
        } else {
            viewHolder.dateLinear.setVisibility(View.GONE);
        }


        /* 내 대화인지 설정 */
        if(mChatArray.get(position).getMbrCd().equals(LoginActivity.mLoginSharedpreferences.getString("mbrCd",""))) { // myChat인 경우
            viewHolder.myChat.setVisibility(View.VISIBLE);
            viewHolder.yourChat.setVisibility(View.GONE);
            viewHolder.myChatTxt.setText(mChatArray.get(position).getMsg());
            viewHolder.myTimeTxt.setText(getTime(mChatArray.get(position).getUpdDtm()));
        }else {
            viewHolder.myChat.setVisibility(View.GONE);
            viewHolder.yourChat.setVisibility(View.VISIBLE);
            viewHolder.yourChatTxt.setText(mChatArray.get(position).getMsg());
            viewHolder.yourTimeTxt.setText(getTime(mChatArray.get(position).getUpdDtm()));
            // The photo URL is the http_get_photo string with the sender's picture file name
            // appended, fitted inside the circular view.
            Glide.with(mContext).load(mContext.getString(R.string.http_get_photo)+mChatArray.get(position).getMbrPicFlNm1()).fitCenter().into(viewHolder.yourProfileImg);
            // Within a run of consecutive messages from the same member, only the first shows the
            // picture and the following ones hide it.
            if(this.getCount()>1 && position>0) {
                /* 프로필 사진 동일 대화일 경우 첫번째 chat만 프로필 사진 set*/
                if(mChatArray.get(position).getMbrCd().equals(mChatArray.get(position-1).getMbrCd())) { // 전 데이터와 mbrCd가 같을경우
                    viewHolder.yourProfileImg.setVisibility(View.GONE);
                } else {
                    viewHolder.yourProfileImg.setVisibility(View.VISIBLE);
                }
            } else if(position==0) { // index 0인 경우
                viewHolder.yourProfileImg.setVisibility(View.VISIBLE);
            }
        }

        viewHolder.yourProfileImg.setOnClickListener(listener);

        return row;
    }

    @Override
    public void onBooleanClickListener(boolean val) {
    }

    public OnBooleanClickListener getOnProfileImgClickListener() {
        return this.onProfileImgClick;
    }

    public void setOnProfileImgClickListener(OnBooleanClickListener listener) {
        this.onProfileImgClick = listener;
    }

    /**
     * Caches the child views of one inflated row; getView reads it back from the row's tag.
     */
    private class MyViewHolder{
        LinearLayout dateLinear,myChat,yourChat;
        TextView dateTxt,myTimeTxt,yourTimeTxt,myChatTxt,yourChatTxt;
        CircleImageView yourProfileImg;

        public MyViewHolder(View view) {
            dateLinear = (LinearLayout) view.findViewById(R.id.activity_chat_listview_date_linear);
            myChat = (LinearLayout) view.findViewById(R.id.activity_chat_listview_mychat_linear);
            yourChat = (LinearLayout) view.findViewById(R.id.activity_chat_listview_yourchat_linear);
            yourProfileImg = (CircleImageView) view.findViewById(R.id.activity_chat_listview_yourchat_profile_img);
            dateTxt = (TextView) view.findViewById(R.id.activity_chat_listview_date);
            myTimeTxt = (TextView) view.findViewById(R.id.activity_chat_listview_mychat_time);
            yourTimeTxt = (TextView) view.findViewById(R.id.activity_chat_listview_yourchat_time);
            myChatTxt = (TextView) view.findViewById(R.id.activity_chat_listview_mychat_content);
            yourChatTxt = (TextView) view.findViewById(R.id.activity_chat_listview_yourchat_content);
        }
    }

    /**
     * The hour is read from characters 8-9 and the minutes from 10-11, so updtmd needs at least
     * twelve characters. Hour 00 becomes 오전12 and 12 becomes 오후12. Hour 14 becomes 오후2, while
     * morning hours keep their leading zero, so 09 gives 오전09.
     */
    private String getTime(String updtmd) { // 시간 12시간 방식으로 parsing
        String result = "";
        String hh =  updtmd.substring(8,10);
        String mm =  updtmd.substring(10,12);

        if(hh.equals("00")) { // 00시는 12시로 바꿔주기
            result = "오전"+"12:"+mm;
            return result;
        }
        if(Integer.parseInt(hh)>=12) {
            hh = String.valueOf(Integer.parseInt(hh)-12);
            if(hh.equals("0")) {
                result = "오후"+"12:"+mm;
            } else {
                result = "오후"+hh+":"+mm;
            }
        } else {
            result = "오전"+hh+":"+mm;
        }
        return result;
    }
    /**
     * The first eight characters become year, month and day parts, each followed by 년, 월 or 일.
     */
    private String getDate(String updtmd) { // 날짜 parsing
        String y =  updtmd.substring(0,4);
        String m =  updtmd.substring(4,6);
        String d =  updtmd.substring(6,8);
        return y+"년 "+m+"월 "+d+"일";
    }

    private String getDateNotFormat(String updtmd) { // 날짜 그대로 return (동일날짜 찾고자 할 때 사용)
        return updtmd.substring(0,8);
    }
}
