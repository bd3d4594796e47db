/*
 * Binds a list of follower summaries to rows showing an avatar, a name, a follower count and a
 * follow/unfollow button, and reuses row views through a holder stored in the view tag. Tapping a
 * row opens that user's profile, starting from the row's horizontal center. Tapping the button
 * flips the model's following flag, updates the label at once and queues a background job that
 * sends the follow or unfollow request with the logged-in user's id and token from default
 * preferences. The list is held by reference, so a toggled flag is kept in the caller's list and
 * survives row recycling.
 */
package com.zenlevia.cnj.adapters;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.birbit.android.jobqueue.JobManager;
import com.zenlevia.cnj.R;
import com.zenlevia.cnj.activities.UserProfActivity;
import com.zenlevia.cnj.activities.XFollowerActivity;
import com.zenlevia.cnj.app.ApiUrls;
import com.zenlevia.cnj.app.AppController;
import com.zenlevia.cnj.jobs.ProfileRequestJob;
import com.zenlevia.cnj.model.UserSummary;
import com.zenlevia.cnj.util.AppUtils;
import com.zenlevia.cnj.views.volley.CircularNetworkImageView;

import java.util.List;

public class FollowerAdapter extends BaseAdapter {
	/**
	 * Fetched at construction and fetched again in getView if it is still null.
	 */
	private ImageLoader imageLoader = AppController.getInstance().getImageLoader();

	private List<UserSummary> followers;
	private XFollowerActivity activity;
	private SharedPreferences prefs;
	/**
	 * Shared job manager from the application controller; addJobInBackground hands jobs to it
	 * without blocking the UI thread.
	 */
	private JobManager jobQueue;

	/**
	 * Caches a row's child views so that recycled rows skip the findViewById lookups.
	 */
	private static class FollowerViewHolder {
		public LinearLayout parent;
		public CircularNetworkImageView profilePic;
		public TextView name;
		public TextView followerCount;
		public Button followButton;
	}

	public FollowerAdapter(XFollowerActivity xFollowerActivity, List<UserSummary> followers) {
		activity = xFollowerActivity;
		this.followers = followers;
		prefs = AppController.getDefaultPreferences(activity);
		jobQueue = AppController.getInstance().getJobManager();
	}

	@Override
	public int getCount() {
		return followers.size();
	}

	@Override
	public Object getItem(int position) {
		return followers.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable if the list changes.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(imageLoader == null) {
			imageLoader = AppController.getInstance().getImageLoader();
		}
		
		FollowerViewHolder holder;
		// A recycled view without a tag is inflated afresh, so only holders created in this method
		// are reused.
		if (convertView != null && convertView.getTag() != null) {
			holder = (FollowerViewHolder) convertView.getTag();
		} else {
			// attachToRoot is false because the ListView adds the returned row itself.
			convertView = LayoutInflater.from(activity).inflate(R.layout.item_follower, parent, false);
			holder = new FollowerViewHolder();

			holder.parent = (LinearLayout) convertView.findViewById(R.id.ll_follower_parent);
			holder.profilePic = (CircularNetworkImageView) convertView.findViewById(R.id.civ_prof_pic_follower);
			holder.name = (TextView) convertView.findViewById(R.id.tv_user_name_follower);
			holder.followerCount = (TextView) convertView.findViewById(R.id.tv_user_follower_count);
			holder.followButton = (Button) convertView.findViewById(R.id.btn_follow_unfollow);

			convertView.setTag(holder);
		}

		final UserSummary follower = followers.get(position);

		// Requests the avatar at 50dp square converted to pixels, with the profile image id passed
		// as a string for the first format argument.
		holder.profilePic.setImageUrl(String.format(ApiUrls.profPicUrl, "" + follower.getProfileImageId(), AppUtils.dpToPx(50), AppUtils.dpToPx(50)), imageLoader);
		holder.profilePic.setErrorImageResId(R.drawable.default_avatar_thumb);
		holder.profilePic.setDefaultImageResId(R.drawable.default_avatar_thumb);

		holder.name.setText(Html.fromHtml(follower.getName()));
		holder.followerCount.setText(String.format(activity.getString(R.string.followers_count_lable), follower.getFollowersCount()));
		// Hides the button on the logged-in user's own row; INVISIBLE keeps the button's space so
		// the rows stay aligned. A missing stored id falls back to "0", and a non-numeric stored
		// value makes parseInt throw NumberFormatException.
		if (follower.getUserId() == Integer.parseInt(prefs.getString("logged_in_user_id", "0"))) {
			holder.followButton.setVisibility(View.INVISIBLE);
		} else {
			holder.followButton.setVisibility(View.VISIBLE);
		}

		// The label names the action a tap would take, so users who are already followed show
		// Unfollow.
		if (follower.isFollowing()) {
			holder.followButton.setText(R.string.label_un_follow);
		} else {
			holder.followButton.setText(R.string.label_follow);
		}

		holder.parent.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View target) {
				int[] startingLocation = new int[2];
				target.getLocationOnScreen(startingLocation);

				// Moves x to the row's horizontal center while y stays at its top edge; for
				// example, a row at x=0 that is 1080px wide gives x=540.
				startingLocation[0] += target.getWidth() / 2;

				UserProfActivity.launch(startingLocation, follower.getUserId() + "", activity);
				// Zero resource ids turn off the default enter and exit animations for this
				// transition.
				activity.overridePendingTransition(0, 0);
			}
		});
		
		// A final copy lets the anonymous listener capture the holder. The listener is replaced on
		// every bind, so the holder and follower stay matched to the row being shown.
		final FollowerViewHolder clickHolder = holder;
		holder.followButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The URL is chosen from the state before the toggle below, so a followed user
				// sends the unfollow request.
				String url = follower.isFollowing() ? ApiUrls.unfollowProfileUrl : ApiUrls.followProfileUrl;

				if (follower.isFollowing()) {
					clickHolder.followButton.setText(R.string.label_follow);
				} else {
					clickHolder.followButton.setText(R.string.label_un_follow);
				}
				
				// Flipping the model flag means the next bind and the next tap both see the new
				// state.
				follower.setFollowing(!follower.isFollowing());

				// The job receives the target user id, the logged-in user id and the security
				// token; if either preference is not stored, it falls back to an empty string.
				jobQueue.addJobInBackground(new ProfileRequestJob(url, follower.getUserId() + "", prefs.getString("logged_in_user_id", ""), prefs.getString("logged_in_user_sec_token", "")));

			}
		});

		return convertView;
	}

}
