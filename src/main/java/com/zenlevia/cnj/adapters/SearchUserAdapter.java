/*
 * Binds Badge user search results to rows that show a picture, name and follower count, reusing
 * rows through a view holder tag. The profileMode flag, fixed at construction, decides what a tap
 * does. In profile mode the tap opens the user's profile, anchored at the row's horizontal centre;
 * otherwise it starts MessageChatActivity with the user's id, picture id and name. The picture URL
 * is formatted from the profile image id and a 50dp square converted to pixels.
 */
package com.zenlevia.cnj.adapters;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlevia.cnj.R;
import com.zenlevia.cnj.activities.MessageChatActivity;
import com.zenlevia.cnj.activities.SearchUserActivity;
import com.zenlevia.cnj.activities.UserProfActivity;
import com.zenlevia.cnj.app.ApiUrls;
import com.zenlevia.cnj.app.AppController;
import com.zenlevia.cnj.model.Badge;
import com.zenlevia.cnj.util.AppUtils;
import com.zenlevia.cnj.views.volley.CircularNetworkImageView;

import java.util.List;

public class SearchUserAdapter extends BaseAdapter {
    private SearchUserActivity activity;
    private com.android.volley.toolbox.ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    private List<Badge> users;
    /**
     * Set once in the constructor: true routes taps to the profile screen, false to a new chat.
     */
    private boolean profileMode;


    public SearchUserAdapter(SearchUserActivity activity, List<Badge> users, boolean profileMode) {
        this.activity = activity;
        this.users = users;
        this.profileMode = profileMode;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int location) {
        return users.get(location);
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

        final SearchUserViewHolder holder;
        // Rows are inflated and their child views cached only when no tagged row can be reused.
        if (convertView == null || convertView.getTag() == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            convertView = inflater.inflate(R.layout.item_search_chat, parent, false);
            holder = new SearchUserViewHolder();
            holder.parentLayout = (LinearLayout) convertView.findViewById(R.id.ll_search_chat_parent);
            holder.profilePic = (CircularNetworkImageView) convertView.findViewById(R.id.civ_prof_pic_search_chat);
            holder.userName = (TextView) convertView.findViewById(R.id.tv_user_name_search_chat);
            holder.rating = (TextView)convertView.findViewById(R.id.tv_user_rating);
            convertView.setTag(holder);

        } else
            holder = (SearchUserViewHolder) convertView.getTag();


        final Badge badge = users.get(position);

        // The picture id is the same value that is passed
        // later as the chat's picture id.
        holder.profilePic.setImageUrl(String.format(ApiUrls.profPicUrl, badge.getProfileImageId() + "", AppUtils.dpToPx(50), AppUtils.dpToPx(50)), imageLoader);
        holder.profilePic.setErrorImageResId(R.drawable.default_avatar_thumb);
        holder.profilePic.setDefaultImageResId(R.drawable.default_avatar_thumb);
        // The name is parsed as HTML for display but passed raw to the chat screen.
        holder.userName.setText(Html.fromHtml(badge.getName()));
        // The followers count fills a format string resource, so that resource must hold a
        // placeholder matching the count's type.
        holder.rating.setText(String.format(activity.getString(R.string.followers_count_lable), badge.getFollowersCount()));
        holder.parentLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Either open the user's profile or start a chat with them
                if(profileMode){
                    // For a row at screen x 0 with width 720, the point passed is x 360 at the
                    // row's top.
                    int screenLocation[] = new int[2];
                    v.getLocationOnScreen(screenLocation);
                    screenLocation[0] += (v.getWidth()/2);
                    UserProfActivity.launch(screenLocation,""+badge.getUserId(),activity);
                    activity.overridePendingTransition(0, 0);
                }else{

                    Intent intent = new Intent(activity, MessageChatActivity.class);
                    // Ids are sent as strings, and launched_from_search is always true on this
                    // path.
                    intent.putExtra("r_user_id", "" + badge.getUserId());
                    intent.putExtra("r_user_prof_pic_id", "" + badge.getProfileImageId());
                    intent.putExtra("r_user_name", badge.getName());
                    intent.putExtra("launched_from_search", true);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            }
        });

        return convertView;
    }

    /**
     * Holds the cached child views of one search result row, reused through the row tag.
     */
    private static class SearchUserViewHolder {
        public LinearLayout parentLayout;
        public CircularNetworkImageView profilePic;
        public TextView userName;
        public TextView rating;
    }


}
