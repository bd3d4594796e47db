/*
 * Fills a list with comment rows built from Post objects and turns taps on a row into edits,
 * deletions, likes, profile opens and clipboard copies. getView reuses rows through CommentHolder,
 * shows edit and delete only on the logged-in user's own comments, and binds each control to its
 * row's Post. Deletion goes through confirmDelete's dialog, which removes the Post from the shared
 * list, refreshes the adapter, tells the host through AdapterCallback and queues a background job.
 * Liking updates the row at once and queues a job through likeComment. The host activity must
 * implement AdapterCallback; the user id and token are read from the default preferences.
 */
package com.zenlevia.cnj.adapters;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.birbit.android.jobqueue.JobManager;
import com.rockerhieu.emojicon.EmojiconTextView;
import com.zenlevia.cnj.R;
import com.zenlevia.cnj.activities.MyProfActivity;
import com.zenlevia.cnj.activities.UserProfActivity;
import com.zenlevia.cnj.app.AppController;
import com.zenlevia.cnj.jobs.CommentActionJob;
import com.zenlevia.cnj.jobs.CommentLikeJob;
import com.zenlevia.cnj.model.Post;
import com.zenlevia.cnj.util.AppUtils;
import com.zenlevia.cnj.views.common.ListAnimImageView;
import com.zenlevia.cnj.views.common.ListAnimTextView;
import com.zenlevia.cnj.views.volley.CircularNetworkImageView;

import java.util.List;

public class CommentAdapter extends BaseAdapter {

    private SharedPreferences prefs;
	/**
	 * Fetched once at construction; getView fetches it again if it is null.
	 */
	private com.android.volley.toolbox.ImageLoader imageLoader =  AppController.getInstance().getImageLoader();
	private android.support.v7.app.AppCompatActivity activity;
	private List<Post> comments;
    private String logTag = "ExampleApp";
    /**
     * Replaced by a new dialog on every confirmDelete call, so the dialog passed to the
     * constructor is overwritten by the first delete.
     */
    private cn.pedant.SweetAlert.SweetAlertDialog dialog;
    private JobManager jobManager;
    private AdapterCallback callback;
    private View parentView;
    /**
     * Sent, as a decimal string, as the first argument of every job this adapter queues.
     */
    private int postId;


    public CommentAdapter(android.support.v7.app.AppCompatActivity activity,
                          List<Post> comments,
                          cn.pedant.SweetAlert.SweetAlertDialog dialog,
                          View parentView, int postId) {
        this.activity = activity;
        this.comments = comments;
        this.dialog = dialog;
        this.parentView = parentView;
        this.postId = postId;
        this.prefs = AppController.getDefaultPreferences(activity);
        jobManager = AppController.getInstance().getJobManager();
        // Casting here makes a host without AdapterCallback fail at construction with a clear
        // message, rather than later on the first delete or edit.
        try {
            this.callback = (AdapterCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement AdapterCallback.");
        }
    }

    /**
     * Cancel turns the same dialog into an error notice that closes itself after 1000 ms. Confirm
     * removes the Post, which List.remove matches with equals, refreshes the rows and calls
     * onDataChanged. It then turns the dialog into a success notice that also closes after 1000
     * ms, and queues the job. The row leaves the list before the job is even queued.
     */
    public void confirmDelete(final Post post) {

        dialog = new cn.pedant.SweetAlert.SweetAlertDialog(activity, cn.pedant.SweetAlert.SweetAlertDialog.WARNING_TYPE);
        dialog.setTitleText(AppController.getInstance().getString(R.string.label_r_u_sure))
                .setContentText(AppController.getInstance().getString(R.string.label_cmnt_del_cnfrm))
                .setCancelText(AppController.getInstance().getString(R.string.label_no_cancel))
                .setConfirmText(AppController.getInstance().getString(R.string.label_yes_del))
                .showCancelButton(true);
        dialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(final SweetAlertDialog sweetAlertDialog) {

                dialog = sweetAlertDialog;
                sweetAlertDialog.setTitleText(AppController.getInstance().getString(R.string.label_cancelled))
                        .setContentText(AppController.getInstance().getString(R.string.label_cmnt_not_del))
                        .setConfirmText(AppController.getInstance().getString(R.string.label_ok))
                        .showCancelButton(false)
                        .setCancelClickListener(null)
                        .setConfirmClickListener(null)
                        .changeAlertType(cn.pedant.SweetAlert.SweetAlertDialog.ERROR_TYPE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sweetAlertDialog.dismiss();
                    }
                },1000);
            }
        });
        dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(final SweetAlertDialog sweetAlertDialog) {

                sweetAlertDialog.dismiss();
                comments.remove(post);
                notifyDataSetChanged();
                try {
                    // Any exception from the host's callback is swallowed, so the success notice
                    // and the job still go ahead.
                    callback.onDataChanged();
                }catch (Exception e){

                }

                dialog = sweetAlertDialog;
                sweetAlertDialog.setTitleText(AppController.getInstance().getString(R.string.label_deleted))
                        .setContentText(AppController.getInstance().getString(R.string.label_cmnt_del))
                        .setConfirmText(AppController.getInstance().getString(R.string.label_ok))
                        .showCancelButton(false)
                        .setCancelClickListener(null)
                        .setConfirmClickListener(null)
                        .changeAlertType(cn.pedant.SweetAlert.SweetAlertDialog.SUCCESS_TYPE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sweetAlertDialog.dismiss();
                    }
                }, 1000);
                // Shown again because it was dismissed at the top of this listener; the runnable
                // above closes it one second later.
                sweetAlertDialog.show();

                // The comment's getCommentId value is sent as the second job argument; the user id
                // and token fall back to empty strings when absent.
                jobManager.addJobInBackground(new CommentLikeJob(""+postId,
                        ""+post.getCommentId(),
                        prefs.getString("logged_in_user_id", ""),
                        prefs.getString("logged_in_user_sec_token", "")));

            }
        });
        // Shows the dialog only while the activity is alive, and swallows any exception from show.
        if(activity!=null && !activity.isFinishing()) {
            try {
                dialog.show();
            }catch (Exception e){

            }
        }
    }

    public void openProfile(Post post, View view) {
        String user_id = ""+post.getUserId();
        // Compares the post's user id, as a string, with the stored id; a missing stored id (null)
        // leads to the other-user profile. Both branches pass the tapped view's horizontal centre
        // and top edge as the reveal origin: a view at x = 100 with width 80 gives 140.
        if(user_id.equals(prefs.getString("logged_in_user_id", null))){
            int[] revealSrc = new int[2];
            view.getLocationOnScreen(revealSrc);
            revealSrc[0] += view.getWidth()/2;

            MyProfActivity.launch(revealSrc, activity);
            activity.overridePendingTransition(0, 0);
        }else {
            int[] revealSrc = new int[2];
            view.getLocationOnScreen(revealSrc);
            revealSrc[0] += view.getWidth()/2;
            UserProfActivity.launch(revealSrc, user_id, activity);
            activity.overridePendingTransition(0, 0);
        }

    }

    /**
     * Only queues CommentActionJob; the caller updates the row's count, icon and Post before
     * calling this.
     */
    public void likeComment(Post post){
        jobManager.addJobInBackground(new CommentActionJob(""+postId,
                ""+post.getCommentId(),
                prefs.getString("logged_in_user_id", ""),
                prefs.getString("logged_in_user_sec_token", "")));
    }


    /**
     * onDataChanged fires after a confirmed deletion; onEditComment receives the Post and its row
     * position when edit is tapped.
     */
    public interface AdapterCallback {
        void onDataChanged();
        void onEditComment(Post post, int position);
    }



	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Object getItem(int location) {
		return comments.get(location);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row position, so ids shift when a comment above is removed.
		return position;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

        if(imageLoader == null)
            imageLoader = AppController.getInstance().getImageLoader();

        final CommentHolder holder;
        // A recycled view without a tag is treated like a new one and inflated again.
        if (convertView == null || convertView.getTag() == null ) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_comment, parent, false);
            holder = new CommentHolder();
            convertView.setTag(holder);
            holder.holder = (RelativeLayout) convertView.findViewById(R.id.rl_cmnt_holder);
            holder.profilePic = (CircularNetworkImageView) convertView.findViewById(R.id.niv_row_profilePic);
            holder.editButton = (ListAnimTextView) convertView.findViewById(R.id.ltv_edit);
            holder.deleteButton = (ListAnimTextView) convertView.findViewById(R.id.ltv_delete);
            holder.nameView = (TextView) convertView.findViewById(R.id.tv_row_name);
            holder.timestampView = (TextView) convertView.findViewById(R.id.tv_row_timestamp);
            holder.likesView = (TextView) convertView.findViewById(R.id.tv_likes);
            holder.commentView = (EmojiconTextView) convertView.findViewById(R.id.emj_tv_row_comments);
            holder.likeButton = (ListAnimImageView) convertView.findViewById(R.id.ib_likes);
        } else {
            holder = (CommentHolder) convertView.getTag();
        }

		final Post post = comments.get(position);

        // Both ids are parsed as integers, and the stored id defaults to "0"; a non-numeric id
        // throws NumberFormatException here. INVISIBLE rather than GONE keeps the row's layout the
        // same for every author.
        if(Integer.parseInt(post.getUserId()) == Integer.parseInt(prefs.getString("logged_in_user_id", "0"))){
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.editButton.setVisibility(View.VISIBLE);
        }else {
            holder.deleteButton.setVisibility(View.INVISIBLE);
            holder.editButton.setVisibility(View.INVISIBLE);
        }

        holder.profilePic.setImageUrl(post.getProfilePicUrl(), imageLoader);
        holder.profilePic.setErrorImageResId(R.drawable.default_avatar_thumb);
        holder.profilePic.setDefaultImageResId(R.drawable.default_avatar_thumb);

		holder.nameView.setText(Html.fromHtml(post.getDecodedLink()));
        holder.timestampView.setText(post.getTime());
		// The markers "z#z" and literal backslash-n pairs (the regex matches a backslash followed
		// by n) both become <br> before HTML parsing, so they show as line breaks. Handles are
		// linkified after the text is set.
		holder.commentView.setText(Html.fromHtml(post.getBody().replaceAll("z#z", "<br>").replaceAll("\\\\n", "<br>")));
        AppUtils.linkifySocialHandles(holder.commentView);
        // Copied into the holder so the like handler increments the row's own value; 0 and 1 take
        // the singular label, as in "0 " plus label_like.
        holder.likeCount = post.getLikeCount();
        if (holder.likeCount <= 1)
            holder.likesView.setText(holder.likeCount+" "+ AppController.getInstance().getString(R.string.label_like));
        else
            holder.likesView.setText(holder.likeCount+" "+ AppController.getInstance().getString(R.string.label_likes));

        // Each button is its own touch listener. Listeners are reset on every bind, so a recycled
        // row always acts on its current Post and position.
        holder.deleteButton.setOnTouchListener(holder.deleteButton);
        holder.deleteButton.setOnClickTouchListener(new ListAnimImageView.ClickTouchListener() {

            @Override
            public void onClickTouch() {
                // A getCommentId of 0 is treated as not actionable, so deletion shows a failure
                // toast instead.
                if(post.getCommentId() == 0)
                    Toast.makeText(activity, activity.getString(R.string.label_oprtn_failed), Toast.LENGTH_SHORT).show();
                else
                    confirmDelete(post);
            }
        });
        holder.editButton.setOnTouchListener(holder.editButton);
        holder.editButton.setOnClickTouchListener(new ListAnimImageView.ClickTouchListener() {

            @Override
            public void onClickTouch() {
                try {
                    // The row position is passed so the host can locate the comment; exceptions
                    // from the host are swallowed.
                    callback.onEditComment(post, position);
                }catch (Exception e){

                }
            }
        });
        holder.likeButton.setOnTouchListener(holder.likeButton);
        holder.likeButton.setOnClickTouchListener(new ListAnimImageView.ClickTouchListener() {

            @Override
            public void onClickTouch() {
                if(post.getCommentId() == 0)
                    Toast.makeText(activity, activity.getString(R.string.label_oprtn_failed), Toast.LENGTH_SHORT).show();
                else {
                    // Updates the row before any server reply: 1 becoming 2 switches to the plural
                    // label. The button is disabled, and the Post is marked liked with the new
                    // count, so rebinding the row later shows the same state.
                    holder.likeCount++;
                    if (holder.likeCount <= 1)
                        holder.likesView.setText(holder.likeCount + " " + AppController.getInstance().getString(R.string.label_like));
                    else
                        holder.likesView.setText(holder.likeCount + " " + AppController.getInstance().getString(R.string.label_likes));

                    holder.likeButton.setEnabled(false);
                    holder.likeButton.setImageResource(R.drawable.ic_thumb_up_org);
                    post.setLiked(true);

                    post.setLikeCount(holder.likeCount);
                    likeComment(post);
                }
            }
        });

        // Adding like status
        if (post.isLiked()) {
            // Set on every bind, because a recycled row still carries the previous comment's icon
            // and enabled state.
            holder.likeButton.setImageResource(R.drawable.ic_thumb_up_org);
            holder.likeButton.setEnabled(false);
        } else {
            holder.likeButton.setImageResource(R.drawable.ic_thumb_up_grey);
            holder.likeButton.setEnabled(true);
        }
        holder.nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openProfile(post, view);
            }
        });
        holder.profilePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openProfile(post, view);
            }
        });
        holder.holder.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Copies the text as displayed, after HTML conversion, so markup such as <br> is
                // not included.
                AppUtils.copyToClipboard(holder.commentView.getText()+"");
                Toast.makeText(activity, activity.getString(R.string.label_cmnt_copied), Toast.LENGTH_SHORT).show();
                return true;
            }
        });

		return convertView;
	}

    /**
     * Caches a row's child views after one lookup per inflation. likeCount is the row's working
     * copy of the Post's like count.
     */
    private static class CommentHolder {
        public RelativeLayout holder;
        public TextView nameView;
        public CircularNetworkImageView profilePic;
        public ListAnimTextView editButton;
        public ListAnimTextView deleteButton;
        public TextView timestampView;
        public EmojiconTextView commentView;
        public ListAnimImageView likeButton;
        public TextView likesView;
        public int likeCount;
    }
}
