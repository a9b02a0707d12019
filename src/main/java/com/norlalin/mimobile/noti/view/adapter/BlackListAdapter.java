/*
 * Binds a list of blacklist entries to list rows, each showing the entry's phone number and a
 * delete icon. Rows are recycled through a holder stored in the row's tag. Each delete icon
 * carries its row's entry as its tag, so the listener set through setOnDeleteListener can read the
 * entry to remove from the clicked view alone.
 */
package com.norlalin.mimobile.noti.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlalin.mimobile.noti.R;
import com.norlalin.mimobile.noti.model.entity.GETBlackListEntity;

import java.util.List;

public class BlackListAdapter extends BaseAdapter {
    private Context context;

    private List<GETBlackListEntity.blackList> blackLists;
    private LayoutInflater inflater;
    /**
     * Holder of the row most recently bound by getView; it is reassigned on every call and is not
     * tied to one row.
     */
    private BlackItemHolder holder;
    private OnDeleteListener listener;

    public BlackListAdapter(Context context, List<GETBlackListEntity.blackList> blackLists) {
        // The list is kept by reference, so changes the caller makes to it appear once
        // notifyDataSetChanged runs.
        this.blackLists = blackLists;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public GETBlackListEntity.blackList getBlackListAt(int position) {
        return blackLists.get(position);
    }

    public void setOnDeleteListener(OnDeleteListener l) {
        this.listener = l;
    }

    @Override
    public int getCount() {
        return blackLists.size();
    }

    @Override
    public Object getItem(int i) {
        return getBlackListAt(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids shift when entries before a row are removed.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            // Inflated against the parent for layout params but not attached; the list view adds
            // the row itself.
            view = inflater.inflate(R.layout.iteam_black, viewGroup, false);
            holder = new BlackItemHolder(view);
            view.setTag(holder);
        } else {
            holder = (BlackItemHolder) view.getTag();
        }
        final GETBlackListEntity.blackList bl = getBlackListAt(i);
        holder.numberView.setText(bl.getBlackPhoneNo());
        // Re-tagged on every bind, so a recycled row's button always reports the entry it
        // currently shows, not the one it showed before.
        holder.deleteButton.setTag(bl);

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener must be set before any row is tapped, or this throws a
                // NullPointerException. The tapped button is passed, whose tag is this row's entry.
                listener.onDeleteClick(view);
            }
        });
        return view;
    }


    /**
     * 黑名单列表项
     */
    protected class BlackItemHolder {
        private TextView numberView;

        private RelativeLayout itemLayout;
        private ImageView deleteButton;

        public BlackItemHolder(View view) {
            numberView = (TextView) view.findViewById(R.id.tvnumber_blackiteam);
            itemLayout = (RelativeLayout) view.findViewById(R.id.rl_blackiteam);
            deleteButton = (ImageView) view.findViewById(R.id.ivdelet_blackiteam);
        }
    }

    public interface OnDeleteListener {
        void onDeleteClick(View v);
    }


}
