/*
 * Binds ChatMessage conversations to inbox rows, reusing rows through a view holder kept in each
 * row's tag. getView loads the sender's picture through the shared Volley image loader and fills
 * in the name, time and a preview of at most 160 characters plus an ellipsis. Rows not marked USER
 * are styled by read state, and each row shows an unread-count badge when the count is positive.
 * Tapping a row passes the conversation's ids and names to the hosting activity's openChat and
 * then marks the item read in memory. Tapping the name or picture opens the sender's profile
 * through openProfile.
 */
package com.zenlevia.cnj.adapters;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rockerhieu.emojicon.EmojiconTextView;
import com.zenlevia.cnj.R;
import com.zenlevia.cnj.activities.MessageInboxActivity;
import com.zenlevia.cnj.activities.UserProfActivity;
import com.zenlevia.cnj.app.ApiUrls;
import com.zenlevia.cnj.app.AppController;
import com.zenlevia.cnj.model.ChatMessage;
import com.zenlevia.cnj.util.AppUtils;
import com.zenlevia.cnj.views.volley.CircularNetworkImageView;

import java.util.List;

/**
 * List adapter for the message inbox. Each row shows one conversation's sender picture, name,
 * message time, a trimmed preview, and an unread badge driven by the unread count.
 */
public class MessageInboxAdapter extends BaseAdapter {
	/**
	 * Typed as the inbox activity because row taps call its openChat.
	 */
	private MessageInboxActivity activity;
    private com.android.volley.toolbox.ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    private List<ChatMessage> messages;

    public MessageInboxAdapter(MessageInboxActivity activity, List<ChatMessage> messages) {
        this.activity = activity;
        this.messages = messages;
    }

    /**
     * Launches the profile screen from the anchor's horizontal centre. For an anchor at screen x
     * 100 with width 60, the point passed is x 130 at the anchor's top y. The zero override then
     * drops the default window animation.
     */
    public void openProfile(final String userId, View anchor) {
        int[] screenLocation = new int[2];
        anchor.getLocationOnScreen(screenLocation);
        screenLocation[0] += (anchor.getWidth() / 2);
        UserProfActivity.launch(screenLocation, userId, activity);
        activity.overridePendingTransition(0, 0);
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int location) {
        return messages.get(location);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (imageLoader == null)
            imageLoader = AppController.getInstance().getImageLoader();

        final MessageInboxViewHolder holder;
        // Rows are inflated and their child views cached only when no tagged row can be reused.
        if (convertView == null || convertView.getTag() == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            convertView = inflater.inflate(R.layout.item_message_inbox, parent, false);
            holder = new MessageInboxViewHolder();
            holder.parentLayout = (LinearLayout) convertView.findViewById(R.id.ll_msg_click);
            holder.profilePic = (CircularNetworkImageView) convertView.findViewById(R.id.civ_prof_pic_msg);
            holder.userName = (TextView) convertView.findViewById(R.id.tv_user_name_msg);
            holder.timestamp = (TextView) convertView.findViewById(R.id.tv_user_timestamp_msg);
            holder.description = (EmojiconTextView) convertView.findViewById(R.id.tv_user_msg_dsc);
            holder.arrow = (ImageView) convertView.findViewById(R.id.iv_arrow_msg_frm);
            holder.unreadBadge = (TextView) convertView.findViewById(R.id.tv_unread_msg_badger);
            convertView.setTag(holder);

        } else
            holder = (MessageInboxViewHolder) convertView.getTag();


        final ChatMessage message = messages.get(position);
        // Picture URL is built from the sender's image id and a 50dp square in pixels; "" + turns
        // a null id into the text "null" instead of throwing.
        holder.profilePic.setImageUrl(String.format(ApiUrls.profPicUrl, message.getFromUserImageId() + "", AppUtils.dpToPx(50), AppUtils.dpToPx(50)), imageLoader);
        holder.profilePic.setErrorImageResId(R.drawable.default_avatar_thumb);
        holder.profilePic.setDefaultImageResId(R.drawable.default_avatar_thumb);
        // The name goes through Html.fromHtml, so entities or tags in it are rendered rather than
        // shown as text.
        holder.userName.setText(Html.fromHtml(message.getFromUserFullName()));
        holder.timestamp.setText(message.getMsgTime());

        // The body must not be null, because length() is called on it directly. A 200-character
        // body becomes its first 160 characters plus "...". The cut is made before line-break
        // markers are replaced, so a marker split at the cut stays as plain text.
        String sent = message.getBody();
        if (sent.length() > 160)
            sent = sent.substring(0, 160) + "...";
        // Line breaks arrive encoded as "z#z" or a literal "\n"
        holder.description.setText(Html.fromHtml(sent.replaceAll("z#z", "<br>").replaceAll("\\\\n", "<br>")));

        // The "USER" marker in the msg_by field flags a row that gets no unread styling and no
        // arrow. Typeface and colour are then left as the recycled view had them.
        final boolean mine = "USER".equals(message.getMsgBy());

        // In rows not marked USER, read items get normal weight in #545454 and unread ones get
        // bold in #3B5B98. Both branches make the arrow visible, overwriting what a recycled row
        // last held.
        if (!mine) {
            if (message.isRead()) {
                holder.description.setTypeface(null, Typeface.NORMAL);
                holder.description.setTextColor(Color.parseColor("#545454"));
            } else {
                holder.description.setTypeface(null, Typeface.BOLD);
                holder.description.setTextColor(Color.parseColor("#3B5B98"));
            }
            holder.arrow.setVisibility(View.VISIBLE);
        } else
            holder.arrow.setVisibility(View.GONE);

        // The listener captures this bind's message, holder and mine flag.
        holder.parentLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // All ids are sent as strings, and should_clear_notifi is true only for rows not
                // marked USER.
                intent.putExtra("msg_id", message.getMsgId()+"");
                intent.putExtra("should_clear_notifi", !mine);
                intent.putExtra("r_user_id", "" + message.getFromId());
                intent.putExtra("r_user_prof_pic_id", message.getFromUserImageId()+"");
                intent.putExtra("r_user_name", message.getFromUserFullName());
                // The row is restyled as read and the badge hidden before openChat runs, so the
                // change shows at once without a rebind.
                holder.description.setTextColor(Color.parseColor("#545454"));
                holder.description.setTypeface(null, Typeface.NORMAL);
                holder.unreadBadge.setVisibility(View.GONE);
                activity.openChat(intent);

                // Marking the item read means the next bind of a row not marked USER uses the
                // normal style.
                message.setRead(true);
                // Setting the unread count to 0 hides the badge on
                // the next bind.
                message.setUnreadMsgCount(0);

            }
        });
        // A count of 3 shows the badge with the text "3"; a count of zero or below hides it.
        if (message.getUnreadMsgCount() > 0) {
            holder.unreadBadge.setVisibility(View.VISIBLE);
            holder.unreadBadge.setText(message.getUnreadMsgCount() + "");
        } else
            holder.unreadBadge.setVisibility(View.GONE);
        holder.userName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both the name and the picture open the profile using the from id, not the image id
                // field.
                openProfile(message.getFromId()+"", v);

            }
        });
        holder.profilePic.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openProfile(message.getFromId()+"", v);

            }
        });

        return convertView;
    }

    /**
     * Holds the cached child views of one inbox row, created once per inflated row and reused
     * through the row tag.
     */
    private static class MessageInboxViewHolder {
        public LinearLayout parentLayout;
        public CircularNetworkImageView profilePic;
        public TextView userName;
        public TextView timestamp;
        public EmojiconTextView description;
        public ImageView arrow;
        public TextView unreadBadge;

    }


}
