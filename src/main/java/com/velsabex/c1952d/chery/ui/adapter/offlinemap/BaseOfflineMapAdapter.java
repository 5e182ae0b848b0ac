/*
 * Supplies shared behaviour for expandable offline-map city lists. Subclasses render group and
 * child rows from cityRecordList, while this base counts groups, looks them up by position, and
 * keeps at most one group expanded through onGroupClick and clickSign. Download commands leave
 * through sendDownloadBroadcast. For start and update it first checks the network and may ask for
 * confirmation in a BaseActivity dialog, then broadcasts MAP_DOWNLOAD_ACTION with the city id,
 * name and action code.
 */
package com.velsabex.c1952d.chery.ui.adapter.offlinemap;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.ui.common.BaseActivity;
import com.velsabex.c1952d.chery.utils.PhoneUtils;

import java.util.ArrayList;

public abstract class BaseOfflineMapAdapter<T> extends BaseExpandableListAdapter implements ExpandableListView.OnGroupClickListener{

	/**
	 * Intent action for every download command; the extras are cityId, cityName and action, which
	 * holds one of the ACTION_ codes below.
	 */
	public static final String 		MAP_DOWNLOAD_ACTION 			= "com.velsabex.c1952d.chery.offline.map.download";
	public static final int   		ACTION_REMOVE             	 	= 1;
    public static final int   		ACTION_UPDATE 					= 2;
	public static final int			ACTION_START					= 0;
	public static final int 		ACTION_PAUSE 					= 3;

	protected  LayoutInflater    	inflater;
	protected ArrayList<T> 	 		cityRecordList;
	protected  ArrayList<T> 		nilList;
	protected Context				mContext;

    /**
     * Position of the one expanded group, or -1 when none is expanded; only onGroupClick changes
     * it.
     */
    protected int             clickSign = -1;
	
	
	@SuppressWarnings("unchecked")
	public BaseOfflineMapAdapter(Context context){
		// A shared empty list gives cityRecordList a non-null start, so getGroupCount returns 0
		// before any data is set.
		this.nilList 			= (ArrayList<T>)new ArrayList<T>(0);
		this.mContext 			= context;
		this.cityRecordList 	= nilList;
		this.inflater           = LayoutInflater.from(context);
	}

	@Override
	public abstract View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent);

	@Override
	public abstract View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent);

	@Override
	public int getGroupCount() {
		return cityRecordList != null ?  cityRecordList.size() : 0;
	}

    @Override
    public Object getGroup(int groupPosition) {
        Object obj = null;
        if(groupPosition >= 0 && groupPosition < cityRecordList.size()){
            try{
                if (cityRecordList != null) {
                    obj = cityRecordList.get(groupPosition);
                }
            }catch(ArrayIndexOutOfBoundsException e){
                e.printStackTrace();
            }
        }
        return obj;
    }

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}
	
	/**
	 * Converts a byte count to text. Below 1 MiB it shows whole kilobytes, truncated, so 500000
	 * gives "488K"; otherwise it shows megabytes with one decimal, so 1572864 gives "1.5M".
	 */
	protected String formatDataSize(int size) {
		if (size < (1024 * 1024)) {
			return String.format("%dK", size / 1024);
		} else {
			return String.format("%.1fM", size / (1024 * 1024.0));
		}
	}

	protected void sendDownloadBroadcast(String cityName,Integer cityId,int action){
		// Only start and update are gated on the network; remove and pause broadcast at once.
		if (action == ACTION_START || action == ACTION_UPDATE) {
			int isWifi = PhoneUtils.iSWifiNetWork(mContext);
			// A result of 0 shows the no-Wi-Fi hint in a confirm dialog and broadcasts only if the
			// user confirms; the context must then be a BaseActivity for the cast. A result of -1
			// shows the network-unavailable toast and sends nothing.
			if (isWifi == 0){
				String alertTitle = mContext.getString(R.string.hint_map_offline_download_no_wifi);
				((BaseActivity) mContext).showAlterDialog("", alertTitle, "确定", "取消",new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								sendBroadCast(cityName, cityId, action);
							}
						}, new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
							}
						});
			    return;
			}else if(isWifi == -1){
				((BaseActivity) mContext).showToast(mContext.getString(R.string.hint_common_net_unavailable));
				return;
			}
		}
		sendBroadCast(cityName, cityId, action);
	}


	private void sendBroadCast(String cityName,Integer cityId,int action){
		Intent intent = new Intent(); 
		intent.setAction(MAP_DOWNLOAD_ACTION); 
		intent.putExtra("cityId", cityId);
		intent.putExtra("cityName", cityName); 
		intent.putExtra("action", action); 
		mContext.sendBroadcast(intent);
	}


	/**
	 * Returns true so the list's own toggling is skipped and this method alone controls expansion;
	 * groups without children are ignored. Example: with group 2 open, tapping 5 collapses 2,
	 * expands and selects 5, and sets clickSign to 5; tapping 5 again collapses it and resets
	 * clickSign to -1.
	 */
	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		if(getChildrenCount(groupPosition)>=1){
			if(clickSign==-1){  
	            parent.expandGroup(groupPosition);  
	            parent.setSelectedGroup(groupPosition); 
	            clickSign=groupPosition;
	        }else if(clickSign==groupPosition){  
	            parent.collapseGroup(clickSign);  
	            clickSign=-1;
	        }else{
	            parent.collapseGroup(clickSign);  
	            parent.expandGroup(groupPosition);  
	            parent.setSelectedGroup(groupPosition); 
	            clickSign=groupPosition;
	        } 
		}
		return true;
	}
}
