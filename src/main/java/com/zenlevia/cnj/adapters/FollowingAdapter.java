/*
 * Binds a list of Attachment records to rows showing an avatar, a name and a follower count, and
 * reuses row views through a holder kept in the view tag. Tapping a row opens that user's profile,
 * starting from the row's horizontal center. Unlike the follower list, these rows have no follow
 * button, and the adapter uses no preferences or job queue.
 */
package com.zenlevia.cnj.adapters;

import android.annotation.SuppressLint;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.zenlevia.cnj.R;
import com.zenlevia.cnj.activities.UserProfActivity;
import com.zenlevia.cnj.activities.XFollowingActivity;
import com.zenlevia.cnj.app.ApiUrls;
import com.zenlevia.cnj.app.AppController;
import com.zenlevia.cnj.model.Attachment;
import com.zenlevia.cnj.util.AppUtils;
import com.zenlevia.cnj.views.volley.CircularNetworkImageView;

import java.util.List;

public class FollowingAdapter extends BaseAdapter {
	/**
	 * Fetched at construction and fetched again in getView if it is still null.
	 */
	private ImageLoader imageLoader = AppController.getInstance().getImageLoader();

	private List<Attachment> followings;
	private XFollowingActivity activity;

	/**
	 * Caches a row's child views so that recycled rows skip the findViewById lookups.
	 */
	private static class FollowingViewHolder {
		public LinearLayout parent;
		public CircularNetworkImageView profilePic;
		public TextView name;
		public TextView followingCount;
	}

	public FollowingAdapter(XFollowingActivity xFollowingActivity, List<Attachment> followings) {
		activity = xFollowingActivity;
		this.followings = followings;
	}

	@Override
	public int getCount() {
		return followings.size();
	}

	@Override
	public Object getItem(int position) {
		return followings.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable if the list changes.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (imageLoader == null) {
			imageLoader = AppController.getInstance().getImageLoader();
		}

		FollowingViewHolder holder;
		// A recycled view without a tag is inflated afresh; attachToRoot is false below because
		// the ListView adds the returned row itself.
		if (convertView != null && convertView.getTag() != null) {
			holder = (FollowingViewHolder) convertView.getTag();
		} else {
			convertView = LayoutInflater.from(activity).inflate(R.layout.item_following, parent, false);
			holder = new FollowingViewHolder();

			holder.parent = (LinearLayout) convertView.findViewById(R.id.ll_following_parent);
			holder.profilePic = (CircularNetworkImageView) convertView.findViewById(R.id.civ_prof_pic_following);
			holder.name = (TextView) convertView.findViewById(R.id.tv_user_name_following);
			holder.followingCount = (TextView) convertView.findViewById(R.id.tv_user_following_count);

			convertView.setTag(holder);
		}

		final Attachment attachment = followings.get(position);

		// Requests the avatar at 50dp square in pixels, with getProfileImageId() as the first format
		// argument.
		holder.profilePic.setImageUrl(String.format(ApiUrls.profPicUrl, "" + attachment.getProfileImageId(), AppUtils.dpToPx(50), AppUtils.dpToPx(50)), imageLoader);
		holder.profilePic.setErrorImageResId(R.drawable.default_avatar_thumb);
		holder.profilePic.setDefaultImageResId(R.drawable.default_avatar_thumb);

		holder.name.setText(Html.fromHtml(attachment.getName()));
		// Fills the count field with getFollowersCount() through the followers_count_lable format
		// string.
		holder.followingCount.setText(String.format(activity.getString(R.string.followers_count_lable), attachment.getFollowersCount()));
		holder.parent.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View target) {
				int[] startingLocation = new int[2];
				target.getLocationOnScreen(startingLocation);

				// Moves x to the row's horizontal center while y stays at its top edge; for
				// example, a row at x=0 that is 720px wide gives x=360.
				startingLocation[0] += target.getWidth() / 2;

				UserProfActivity.launch(startingLocation, "" + attachment.getUserId(), activity);

				// Zero resource ids turn off the default enter and exit animations for the profile
				// launch.
				activity.overridePendingTransition(0, 0);
			}
		});

		return convertView;
	}

}
