/*
 * Binds a list of chat Session objects to the rows of a conversation, reusing inflated rows
 * through a view holder kept in each row's tag. For each position, getView shows either the
 * own-message bubble or the incoming bubble, fills in its text and time, and for own messages sets
 * a read or pending status icon. Every bind hides both timestamps. It also re-attaches click
 * listeners that toggle the timestamps, and long-click listeners that copy the bubble text to the
 * clipboard and show a toast. The list is held by reference, so changes the caller makes to it
 * appear on the next bind.
 */
package com.zenlevia.cnj.adapters;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rockerhieu.emojicon.EmojiconTextView;
import com.zenlevia.cnj.R;
import com.zenlevia.cnj.app.AppController;
import com.zenlevia.cnj.model.Session;
import com.zenlevia.cnj.util.AppUtils;

import java.util.List;

public class MessageChatAdapter extends BaseAdapter {
	   private android.support.v7.app.AppCompatActivity activity;
	    private com.android.volley.toolbox.ImageLoader imageLoader = AppController.getInstance().getImageLoader();
	    /**
	     * Backing list read on every getCount and getView call; the constructor stores the
	     * caller's reference as it is.
	     */
	    private List<Session> messages;

	    public MessageChatAdapter(android.support.v7.app.AppCompatActivity activity, List<Session> messages) {
	        this.activity = activity;
	        this.messages = messages;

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
	        // The position doubles as the id, so ids shift when items are inserted or removed.
	        return position;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        if (imageLoader == null)
	            imageLoader = AppController.getInstance().getImageLoader();

	        final MessageChatViewHolder holder;
	        // A recycled row is reused only when it carries a holder tag. Otherwise a fresh row is
	        // inflated, and its child views are looked up once and cached in a new holder.
	        if (convertView == null || convertView.getTag() == null) {
	            LayoutInflater inflater = LayoutInflater.from(activity);
	            // Passing parent with attachToRoot false applies the XML layout params while
	            // leaving the list to attach the row itself.
	            convertView = inflater.inflate(R.layout.item_message_chat, parent, false);
	            holder = new MessageChatViewHolder();
	            holder.parentYou = (LinearLayout) convertView.findViewById(R.id.chat_you_parent);
	            holder.parentFrom = (LinearLayout) convertView.findViewById(R.id.chat_from_parent);
	            
	            holder.bodyYou = (EmojiconTextView) convertView.findViewById(R.id.chat_you_body);
	            holder.timeYou = (TextView) convertView.findViewById(R.id.chat_you_tym);
	            holder.bodyFrom = (EmojiconTextView) convertView.findViewById(R.id.chat_from_body);
	            holder.timeFrom = (TextView) convertView.findViewById(R.id.chat_from_tym);
	            holder.statusIcon = (ImageView) convertView.findViewById(R.id.iv_msg_status);
	            convertView.setTag(holder);

	        } else
	            holder = (MessageChatViewHolder) convertView.getTag();


	        final Session message = messages.get(position);

	        // The "USER" marker in the msg_by field means the message is the current user's
	        // own. That decides which bubble shows.
	        boolean mine = "USER".equals(message.getMsgBy());

	        if (mine) {
	        	// Both bubble visibilities are set on every bind because a recycled row may last
	        	// have shown the other side.
	        	holder.parentYou.setVisibility(View.VISIBLE);
	            holder.parentFrom.setVisibility(View.GONE);
	            
	            // Line breaks arrive encoded as "z#z" or a literal "\n"
	            holder.bodyYou.setText(Html.fromHtml(message.getBody().replaceAll("z#z","<br>").replaceAll("\\\\n","<br>")));
	            holder.timeYou.setText(message.getMsgTime());
	            
	            // Status precedence: the read state shows the delivered icon, otherwise pending
	            // shows the other icon, and otherwise the icon is INVISIBLE. INVISIBLE keeps its
	            // layout space, so bubble width stays steady.
	            if(message.isRead()){
	            	// Visibility is set back to VISIBLE here because an earlier bind of this
	            	// recycled row may have left the icon INVISIBLE.
	            	holder.statusIcon.setVisibility(View.VISIBLE);
	            	holder.statusIcon.setImageResource(R.drawable.ic_msg_dlvrd_white);
	            }
	            else{
	            	if(message.isPending()){
	            		holder.statusIcon.setVisibility(View.VISIBLE);
	            		holder.statusIcon.setImageResource(R.drawable.ic_msg_gcm_white);
	            	}else{
	            		holder.statusIcon.setVisibility(View.INVISIBLE);
	            	}
	            	
	            }

	        } else {
	        	holder.parentYou.setVisibility(View.GONE);
	            holder.parentFrom.setVisibility(View.VISIBLE);
	           
	            // As in the own bubble, a body such as "hi z#z there" becomes "hi <br> there"
	            // before HTML parsing. The regex \\n matches a backslash followed by n, so that
	            // also becomes a break. Any other HTML in the body is rendered too.
	            holder.bodyFrom.setText(Html.fromHtml(message.getBody().replaceAll("z#z","<br>").replaceAll("\\\\n","<br>")));
	            holder.timeFrom.setText(message.getMsgTime());
	        }
	        // Listeners are replaced on each bind. A recycled row keeps the same holder, so the
	        // toggles always act on whichever message is currently bound.
	        holder.parentYou.setOnClickListener(new View.OnClickListener() {
	        	@Override
                public void onClick(View v) {
	        		// GONE becomes VISIBLE, while VISIBLE or INVISIBLE becomes GONE.
	        		if(holder.timeYou.getVisibility() == View.GONE)
	        			holder.timeYou.setVisibility(View.VISIBLE);
	        	else
	        			holder.timeYou.setVisibility(View.GONE);
	        	}
	        });
	        // Returning true consumes the long press, so the click toggle on the same view does
	        // not also fire.
	        holder.parentYou.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                	
                	// Adding "" turns the displayed CharSequence, already parsed from HTML, into
                	// plain text, so the copy holds the rendered words without tags.
                	AppUtils.copyToClipboard(holder.bodyYou.getText()+"");
                	Toast.makeText(activity, activity.getString(R.string.label_msg_copied), Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
	        holder.parentFrom.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                	
                	AppUtils.copyToClipboard(holder.bodyFrom.getText()+"");
                	Toast.makeText(activity, activity.getString(R.string.label_msg_copied), Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
	        // The body views get their own click listeners, which makes them take touches
	        // themselves, so long presses on the text need separate handlers from the bubbles.
	        holder.bodyYou.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                	
                	AppUtils.copyToClipboard(holder.bodyYou.getText()+"");
                	Toast.makeText(activity, activity.getString(R.string.label_msg_copied), Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
	        holder.bodyFrom.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                	
                	AppUtils.copyToClipboard(holder.bodyFrom.getText()+"");
                	Toast.makeText(activity, activity.getString(R.string.label_msg_copied), Toast.LENGTH_SHORT).show();
                    return true;
                }
            });

	        // Timestamps start hidden on every bind, including recycled rows, so a time revealed
	        // by a tap disappears once the row is rebound.
	        holder.timeYou.setVisibility(View.GONE);
	        holder.bodyYou.setOnClickListener(new View.OnClickListener() {
	        	@Override
                public void onClick(View v) {
	        		if(holder.timeYou.getVisibility() == View.GONE)
	        			holder.timeYou.setVisibility(View.VISIBLE);
	        	else
	        			holder.timeYou.setVisibility(View.GONE);
	        	}
	        });
	   
	        // The incoming side gets the same reset; the own-side time was already reset above,
	        // whichever bubble is showing.
	        holder.timeFrom.setVisibility(View.GONE);
	        holder.parentFrom.setOnClickListener(new View.OnClickListener() {
	        	@Override
                public void onClick(View v) {
	        		if(holder.timeFrom.getVisibility() == View.GONE)
	        			holder.timeFrom.setVisibility(View.VISIBLE);
	        	else
	        			holder.timeFrom.setVisibility(View.GONE);
	        	}
	        });
	        holder.bodyFrom.setOnClickListener(new View.OnClickListener() {
	        	@Override
                public void onClick(View v) {
	        		if(holder.timeFrom.getVisibility() == View.GONE)
	        			holder.timeFrom.setVisibility(View.VISIBLE);
	        	else
	        			holder.timeFrom.setVisibility(View.GONE);
	        	}
	        });
	        // Returns either the recycled row or the newly inflated one, now filled with this
	        // position's data.
	        return convertView;
	    }

	    /**
	     * Caches a row's child views so findViewById runs only when the row is inflated. The You
	     * fields belong to the own bubble and the From fields to the incoming one.
	     */
	    private static class MessageChatViewHolder {
	    	public LinearLayout parentYou;
	    	public LinearLayout parentFrom;
	        public EmojiconTextView bodyYou;
	        public TextView timeYou;
	        public EmojiconTextView bodyFrom;
	        public TextView timeFrom;
	        public ImageView statusIcon;
	    }


	}
