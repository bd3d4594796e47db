/*
 * Binds Article notification items to rows whose background shows whether each one has been
 * checked. A tap on a row switches it to the checked background and navigates by the item's type
 * code through handleClick. It then queues a MarkNotificationJob with the logged-in user's id and
 * token from default preferences, marks the item checked and raises
 * NotificationActivity.readNotifiCount. markRead reads the checked state before setChecked(true)
 * changes it, so those two calls must keep their order.
 */
package com.zenlevia.cnj.adapters;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.birbit.android.jobqueue.JobManager;
import com.zenlevia.cnj.R;
import com.zenlevia.cnj.activities.NotificationActivity;
import com.zenlevia.cnj.activities.ViewPostActivity;
import com.zenlevia.cnj.activities.XFollowerActivity;
import com.zenlevia.cnj.app.AppController;
import com.zenlevia.cnj.jobs.MarkNotificationJob;
import com.zenlevia.cnj.model.Article;

import java.util.List;

public class NotificationAdapter extends BaseAdapter {
    private NotificationActivity activity;
    /**
     * Default preferences that supply the logged-in user's id, name and token; they are read at
     * tap time rather than cached.
     */
    private SharedPreferences prefs;
    private List<Article> notifications;
    /**
     * Shared job queue from the application; jobs are added in the background so the tap handler
     * does not block on them.
     */
    private JobManager jobManager;

    /**
     * This value is not read anywhere.
     */
    private String appName = "Talkwave";


    public NotificationAdapter(NotificationActivity activity, List<Article> notifications) {
        this.activity = activity;
        this.notifications = notifications;
        prefs = AppController.getDefaultPreferences(activity);
        jobManager = AppController.getInstance().getJobManager();
    }

    private void markRead(Article notification) {
        // The flag is computed from the checked state before the click handler sets it. So a
        // first tap on an unread item sends "Y", and a repeat tap sends "N".
        String newCheckedState = notification.isChecked() ? "N" : "Y";
        // A missing id or token preference falls back to an empty string, which is passed to the
        // job as it is.
        jobManager.addJobInBackground(new MarkNotificationJob("" + notification.getNotificationId(), newCheckedState, prefs.getString("logged_in_user_id", ""), prefs.getString("logged_in_user_sec_token", "")));
    }

    private void handleClick(final Article article, final View anchor) {
           // The type holds a code. Post-related codes open the post, and "FL" opens the
           // follower list. Unknown codes do nothing, and a null type throws in the switch.
           switch (article.getType()) {
            case "TM":
            case "TW":
            case "LK":
            case "CL" :
            case "CM" :

                // Post notifications open ViewPostActivity with an empty post name, the type code
                // and from_notifi set, using fade animations.
                Intent intent = new Intent(activity, ViewPostActivity.class);
                // The post id field must hold a number; anything else throws
                // NumberFormatException when tapped.
                intent.putExtra("post_id", Integer.parseInt(article.getPostId()));
                intent.putExtra("post_name", "");
                intent.putExtra("post_type", "" + article.getType());
                intent.putExtra("from_notifi", true);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            // Follower notifications always open the logged-in user's own follower list, taken
            // from preferences, whatever the item holds.
            case "FL":

                Intent followersIntent = new Intent(activity, XFollowerActivity.class);
                followersIntent.putExtra("user_id", prefs.getString("logged_in_user_id", ""));
                followersIntent.putExtra("user_name", prefs.getString("logged_in_user_name", ""));
                activity.startActivity(followersIntent);
                activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;


        }

    }

    @Override
    public int getCount() {
        return notifications.size();
    }

    @Override
    public Object getItem(int location) {
        return notifications.get(location);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items are inserted or removed.
        return position;
    }

    @SuppressLint("InflateParams")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final NotificationViewHolder holder;
        if (convertView == null || convertView.getTag() == null) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            convertView = inflater.inflate(R.layout.item_notification, parent, false);
            holder = new NotificationViewHolder();
            holder.container = (LinearLayout) convertView.findViewById(R.id.ll_notifi_parent);
            holder.descText = (TextView) convertView.findViewById(R.id.tv_notifi_desc);
            holder.timeText = (TextView) convertView.findViewById(R.id.tv_notifi_timestamp);
            convertView.setTag(holder);

        } else
            holder = (NotificationViewHolder) convertView.getTag();

        final Article article = notifications.get(position);

        // The background is switched first, so the row already looks read when handleClick starts
        // another activity.
        holder.container.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                holder.container.setBackgroundResource(R.drawable.ts_txt_bg);
                handleClick(article, holder.descText);
                markRead(article);
                article.setChecked(true);
                // The static counter rises on every tap, including repeat taps on items already
                // checked.
                NotificationActivity.readNotifiCount = NotificationActivity.readNotifiCount + 1;

            }
        });
        holder.descText.setText(article.getDescription());
        holder.timeText.setText(article.getUpdatedAt());
        // The background is set on every bind from the checked flag, because a recycled row keeps
        // the background of its last item.
        if(!article.isChecked())
           holder.container.setBackgroundResource(R.drawable.ts_noti_bg_selected);
        else
           holder.container.setBackgroundResource(R.drawable.ts_txt_bg);
        
        return convertView;
    }

    /**
     * Holds the cached child views of one notification row, reused through the row tag.
     */
    private static class NotificationViewHolder {
        public LinearLayout container;
        public TextView descText;
        public TextView timeText;

    }


}
