/*
 * Lists chat rooms, binding each ArrayListItems entry from the constructor's list to a recycled
 * row through a view holder kept in the row's tag. getView loads the partner's photo, nickname and
 * time. It then either turns the row into a More footer, when the title is "More", or fills in the
 * berry badge, status text and unread count. The LIKE flag, fixed at construction, picks between
 * two styling schemes. Without it, rows are white and show the match or open state with a lock
 * icon; with it, the background and a sent or received label follow opYn.
 */
package com.seldatix.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.seldatix.datatype.ArrayListItems;
import com.seldatix.interfaces.OnChatRoomClickListener;
import com.seldatix.varymeeting.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class ChatRoomAdapter extends BaseAdapter implements OnChatRoomClickListener {
    private Context mContext;
    /**
     * Holds the caller's list itself, not a copy; getCount and getView read it on each call.
     */
    private ArrayList<ArrayListItems> mArrayList;
    private final String TAG = "ChatRoomAdapter";
    /**
     * Set once in the constructor; getView branches on it for every non-More row.
     */
    private boolean LIKE; // 관심인지 아닌지 구분
    OnChatRoomClickListener onChatRoomClickListener;

    public ChatRoomAdapter(Context mContext,ArrayList<ArrayListItems> mArrayList, boolean LIKE) {
        this.mContext = mContext;
        this.mArrayList = mArrayList;
        this.LIKE = LIKE;
    }

    @Override
    public int getCount() {
        return mArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        // Logs the item on every call before returning it.
        Log.d(TAG,"mArrayList.get(position) : "+mArrayList.get(position));
        return mArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when the list order changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        MyViewHolder viewHolder;
        LayoutInflater inflater;

        // Views are looked up only when a row is inflated; reused rows take their holder from the
        // tag.
        if (row == null) {
            inflater = LayoutInflater.from(mContext);
            row = inflater.inflate(R.layout.fragment3_chat_list_container, parent, false);
            viewHolder = new MyViewHolder(row);
            row.setTag(viewHolder);
        } else {
            viewHolder = (MyViewHolder)row.getTag();
        }
        // Only a NullPointerException, such as a null picture file name, is caught here. In that
        // case the row drops the image it may have shown for another room and shows no_photo.
        String url = mContext.getResources().getString(R.string.http_get_photo);
        try {
        // Everything from the first dot on is dropped and .jpg is appended, so abc.png loads
        // abc.jpg and a name with no dot just gets .jpg added.
        String nomalPhoto = mArrayList.get(position).getMbrPicFlNm1().split("\\.")[0]; // 확장자를 떼고 .jpg로 다시 붙여서 불러옴
        Glide.with(mContext).load(url + nomalPhoto + ".jpg").into(viewHolder.profileImg);
        }catch (NullPointerException e) {
            Glide.clear(viewHolder.profileImg);
            viewHolder.profileImg.setImageResource(R.drawable.no_photo);
        }
        viewHolder.usernameTxt.setText(mArrayList.get(position).getNicNm());
        // A recycled row may have been a More footer, so both containers are reset before the More
        // check.
        viewHolder.moreLinear.setVisibility(View.GONE);
        viewHolder.containerLinear.setVisibility(View.VISIBLE);

        // Set for every row; the non-LIKE branch below may clear or overwrite it depending on
        // chatYn.
        viewHolder.timeTxt.setText(mArrayList.get(position).getUpdDt());

        /* 하단 MORE 텍스트 아이템 */
        if(mArrayList.get(position).getTitle()!=null&&mArrayList.get(position).getTitle().equals("More")) {
            viewHolder.moreLinear.setVisibility(View.VISIBLE);
            viewHolder.containerLinear.setVisibility(View.GONE);
        } else {
            if(!LIKE) { // 관심이 false인 경우

                viewHolder.containerLinear.setBackgroundColor(mContext.getResources().getColor(android.R.color.white));

                // A null title sends the row to the second branch whatever opYn holds; only a
                // non-null title with opYn Y gets the sent-berry styling.
                if(mArrayList.get(position).getTitle()!=null&&mArrayList.get(position).getOpYn().equals("Y")){ // 프로필선물할 경우
                    /* 선물한 베리 여부에 따른 설정*/
                    if (!mArrayList.get(position).getBerry().equals("0")) { // 베리가 있다면
                        viewHolder.presenttBerry.setVisibility(View.VISIBLE);
                        viewHolder.presenttTxt.setVisibility(View.VISIBLE);
                        Glide.with(mContext).load(R.drawable.sentberry).into(viewHolder.presenttBerry);
                        viewHolder.presenttTxt.setTextColor(mContext.getResources().getColor(R.color.colorSentBerry));
                        viewHolder.presenttTxt.setText(mArrayList.get(position).getBerry() + "베리");
                    } else {
                        viewHolder.presenttBerry.setVisibility(View.GONE);
                        viewHolder.presenttTxt.setVisibility(View.GONE);
                    }
                    /* 개인프로필 상태에 따른 set */
                    viewHolder.sendMsgTxt.setVisibility(View.GONE);
                } else {
                    /* 받은 베리 여부에 따른 설정 */
                    if (!mArrayList.get(position).getBerry().equals("0")) { // 베리가 있다면
                        viewHolder.presenttBerry.setVisibility(View.VISIBLE);
                        viewHolder.presenttTxt.setVisibility(View.VISIBLE);
                        // Received berries use the takeberry icon and the basic button colour,
                        // unlike the sent styling above.
                        Glide.with(mContext).load(R.drawable.takeberry).into(viewHolder.presenttBerry);
                        viewHolder.presenttTxt.setTextColor(mContext.getResources().getColor(R.color.colorBasicBtn));
                        viewHolder.presenttTxt.setText(mArrayList.get(position).getBerry() + "베리");
                    } else {
                        viewHolder.presenttBerry.setVisibility(View.GONE);
                        viewHolder.presenttTxt.setVisibility(View.GONE);
                    }
                     /* 개인프로필 상태에 따른 set */
                    viewHolder.sendMsgTxt.setVisibility(View.GONE);
                }

                /* 마음열기 채팅룸 or 매칭 상태에 따른 등급 set */
                if(mArrayList.get(position).getChatYn().equals("N")) { // 매칭 상태
                    // For chatYn N the picture is locked, the time set earlier is cleared and a
                    // fixed prompt is shown.
                    viewHolder.profileLock.setVisibility(View.VISIBLE);
                    viewHolder.timeTxt.setText("");
                    viewHolder.chatTxt.setText("매칭되었어요! 대화를 시작해보세요");
                } else if (mArrayList.get(position).getChatYn().equals("Y")) { // 마음열기 상태
                    // For chatYn Y the lock is hidden and the time is shown; any other value
                    // changes neither the lock nor the time in this step.
                    viewHolder.profileLock.setVisibility(View.GONE);
                    viewHolder.chatTxt.setText("대화방이 열렸어요! 대화를 시작해보세요");
                    viewHolder.timeTxt.setText(mArrayList.get(position).getUpdDt()); // 마음열기 됐을때만 시간 set
                }
                // A non-null title replaces whichever prompt was chosen above.
                if(mArrayList.get(position).getTitle()!=null) {
                    viewHolder.chatTxt.setText(mArrayList.get(position).getTitle());
                }

            } else if(LIKE){ // 관심이 true인 경우

                /* 채팅방 내용 매칭, 마음열기 관계없이 동일함 */
                viewHolder.chatTxt.setText("대화방이 열렸어요! 대화를 시작해보세요");

                // Under LIKE, opYn Y gives the headline-colour background and sent-style label and
                // colour; any other value gives white with received-style ones, each with its
                // matching berry styling.
                if (mArrayList.get(position).getOpYn().equals("Y")) { // 프로필 오픈 여부에 따라서 배경색 다름
                    if (!mArrayList.get(position).getBerry().equals("0")) { // 베리가 있다면
                        viewHolder.presenttBerry.setVisibility(View.VISIBLE);
                        viewHolder.presenttTxt.setVisibility(View.VISIBLE);
                        Glide.with(mContext).load(R.drawable.sentberry).into(viewHolder.presenttBerry);
                        viewHolder.presenttTxt.setTextColor(mContext.getResources().getColor(R.color.colorSentBerry));
                        viewHolder.presenttTxt.setText(mArrayList.get(position).getBerry() + "베리");
                    } else {
                        viewHolder.presenttBerry.setVisibility(View.GONE);
                        viewHolder.presenttTxt.setVisibility(View.GONE);
                    }
                    viewHolder.containerLinear.setBackgroundColor(mContext.getResources().getColor(R.color.colorHeadlineTxt));
                    viewHolder.sendMsgTxt.setText("보낸 대화");
                    viewHolder.sendMsgTxt.setTextColor(mContext.getResources().getColor(R.color.colorSentBerry));
                } else {
                    if (!mArrayList.get(position).getBerry().equals("0")) { // 베리가 있다면
                        viewHolder.presenttBerry.setVisibility(View.VISIBLE);
                        viewHolder.presenttTxt.setVisibility(View.VISIBLE);
                        Glide.with(mContext).load(R.drawable.takeberry).into(viewHolder.presenttBerry);
                        viewHolder.presenttTxt.setTextColor(mContext.getResources().getColor(R.color.colorBasicBtn));
                        viewHolder.presenttTxt.setText(mArrayList.get(position).getBerry() + "베리");
                    } else {
                        viewHolder.presenttBerry.setVisibility(View.GONE);
                        viewHolder.presenttTxt.setVisibility(View.GONE);
                    }
                    viewHolder.containerLinear.setBackgroundColor(mContext.getResources().getColor(android.R.color.white));
                    viewHolder.sendMsgTxt.setText("받은 대화");
                    viewHolder.sendMsgTxt.setTextColor(mContext.getResources().getColor(R.color.colorBasicBtn));
                }
                if (mArrayList.get(position).getTitle()!=null) {
                    viewHolder.chatTxt.setText(mArrayList.get(position).getTitle());
                }

            }

            // pushCnt and berry are compared with equals on every non-More row, so both must be
            // non-null. A pushCnt of "0" hides and clears the badge; any other value is shown as
            // is.
            if(mArrayList.get(position).getPushCnt().equals("0")) {
                viewHolder.notiTxt.setVisibility(View.GONE);
                viewHolder.notiTxt.setText("");
            }else {
                viewHolder.notiTxt.setVisibility(View.VISIBLE);
                viewHolder.notiTxt.setText(mArrayList.get(position).getPushCnt());
            }
        }


        return row;
    }

    @Override
    public void onItemClick(int position) {

    }

    /**
     * Stores the listener for callers to read back; getView does not attach it to any row view.
     */
    public OnChatRoomClickListener getOnChatRoomItemClickListener() {
        return this.onChatRoomClickListener;
    }

    public void setOnChatRoomItemClickListener(OnChatRoomClickListener listener) {
        this.onChatRoomClickListener = listener;
    }

    /**
     * Holds the child views of one inflated row, so getView does not repeat the lookups.
     */
    private class MyViewHolder{
        LinearLayout containerLinear, presentLinear,moreLinear;
        CircleImageView profileImg;
        TextView usernameTxt,timeTxt,chatTxt,notiTxt,presenttTxt,sendMsgTxt,moreTxt;
        ImageView presenttBerry,profileLock;

        public MyViewHolder(View view) {
            containerLinear = (LinearLayout) view.findViewById(R.id.fragment3_chat_list_container_linear);
            moreLinear = (LinearLayout) view.findViewById(R.id.fragment3_chat_more_list_linear);
            profileImg = (CircleImageView) view.findViewById(R.id.fragment3_chat_list_container_profile_img);
            usernameTxt = (TextView) view.findViewById(R.id.fragment3_chat_list_container_nickname_txt);
            chatTxt = (TextView) view.findViewById(R.id.fragment3_chat_list_container_chat_txt);
            timeTxt = (TextView) view.findViewById(R.id.fragment3_chat_list_container_time_txt);
            notiTxt = (TextView) view.findViewById(R.id.fragment3_chat_list_container_noti_txt);
            moreTxt = (TextView) view.findViewById(R.id.fragment3_chat_more_list_txt);
            sendMsgTxt = (TextView) view.findViewById(R.id.fragment3_chat_list_container_send_msg_txt);
            profileLock = (ImageView) view.findViewById(R.id.fragment3_chat_list_container_profile_lock_img);
            presentLinear = (LinearLayout) view.findViewById(R.id.fragment3_chat_list_container_present_linear);
            presenttTxt = (TextView) view.findViewById(R.id.fragment3_chat_list_container_present_txt);
            presenttBerry = (ImageView) view.findViewById(R.id.fragment3_chat_list_container_present_berry_img);
        }
    }
}
