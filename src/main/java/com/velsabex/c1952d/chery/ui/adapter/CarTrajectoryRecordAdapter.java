/*
 * Lists recorded driving segments with their time range and start and end addresses, each row
 * having a fixed-width delete panel beside the main content. The adapter is the click listener for
 * both parts. A delete-panel click goes to the listener set through setDeleteClickLister, and a
 * row click opens TrajectoryActivity for that segment unless edit mode is on. Both views carry the
 * segment as their tag, which is how each click finds its entry.
 */
package com.velsabex.c1952d.chery.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.entry.DrivingSegmentEntry;
import com.velsabex.c1952d.chery.ui.TrajectoryActivity;
import com.velsabex.c1952d.chery.ui.common.BaseActivity;
import com.velsabex.c1952d.chery.ui.common.adapter.ArrayListAdapter;

public class CarTrajectoryRecordAdapter extends ArrayListAdapter<DrivingSegmentEntry> implements View.OnClickListener {

	private View.OnClickListener deleteClickLister;
	private boolean isEditMode = false;


	public CarTrajectoryRecordAdapter(Context context) {
		super(context);
	}

	public void setDeleteClickLister(View.OnClickListener lister) {
		deleteClickLister = lister;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final DrivingSegmentEntry item = getItem(position);
		// Each bind writes the 1-based position into the entry, e.g. the entry at position 0 gets
		// nextPos 1.
		item.nextPos = position + 1;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_car_traject_record, null);
			// The row listener is set only at inflation, since a recycled row keeps it.
			convertView.setOnClickListener(this);
		}
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		convertView.findViewById(R.id.rl_item_trajectory_left).setLayoutParams(lp1);
		// The delete panel is 300 pixels wide whatever the screen density.
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(300, LinearLayout.LayoutParams.MATCH_PARENT);
		LinearLayout deleteRight = (LinearLayout) convertView.findViewById(R.id.rl_item_trajectory_right);
		deleteRight.setLayoutParams(lp2);
		deleteRight.setOnClickListener(this);
		deleteRight.setTag(item);

		TextView tvTime = (TextView) convertView.findViewById(R.id.time_text);
		tvTime.setText(item.getStartTime() + " ~ " + item.getEndTime());
		TextView tvAdd = (TextView) convertView.findViewById(R.id.address_text);
		TextView tvEndAdd = (TextView) convertView.findViewById(R.id.end_address_text);
		tvAdd.setText(item.startAddressDetail);
		tvEndAdd.setText(item.endAddressDetail);
		convertView.setTag(item);
		return convertView;
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.rl_item_trajectory_right) {
			if (deleteClickLister != null) {
				deleteClickLister.onClick(view);
			}
		} else {
			if(!isEditMode){
				// mContext must be a BaseActivity here, or the cast fails.
				DrivingSegmentEntry item = (DrivingSegmentEntry) view.getTag();
				((BaseActivity) mContext).redirect(TrajectoryActivity.class, "drivingSegmentData", item);
			}
		}
	}

	public void setEditMode(boolean isEditMode) {
		this.isEditMode = isEditMode;
	}
}
