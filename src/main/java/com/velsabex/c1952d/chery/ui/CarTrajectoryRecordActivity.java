/*
 * Shows one car's driving history as a paged list of dates beside the driving segments of the
 * selected date, and lets the user delete records by segment, day or month. Loading runs
 * postDrivingDate, then drivingDateListener, which on a fresh load selects the first date;
 * selectDate then calls postDrivingSegment, and drivingSegmentListener fills the segment list.
 * postDrivingDate stores the car number in workingCarNum, which the segment and delete requests
 * reuse, so it must run before them. Deletions send a start/end time range to the server and only
 * adjust the date list, selection and segment list once the server reports success.
 */
package com.velsabex.c1952d.chery.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullRefreshSwipeListview;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velsabex.c1952d.chery.R;
import com.velsabex.c1952d.chery.entry.DrivingSegmentEntry;
import com.velsabex.c1952d.chery.logic.manager.EquipManager;
import com.velsabex.c1952d.chery.logic.manager.ProtocolManager;
import com.velsabex.c1952d.chery.ui.adapter.CarTrajectoryRecordAdapter;
import com.velsabex.c1952d.chery.ui.common.TemplateActivity;
import com.velsabex.c1952d.chery.ui.common.adapter.ArrayListAdapter;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.BackItem;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.TextButtonItem;
import com.velsabex.c1952d.chery.ui.wedget.titlebar.TitleBar;
import com.velsabex.c1952d.chery.utils.Logger;
import com.velsabex.protocol.http.ActionListener;
import com.velsabex.protocol.http.HttpAction;
import com.velsabex.protocol.http.client.HttpMethodType;
import com.velsabex.protocol.thread.Callback;
import com.velsabex.protocol.utils.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CarTrajectoryRecordActivity extends TemplateActivity implements
		View.OnClickListener {
	/**
	 * Sent as the "fields" parameter just once, when the segment request is first created and then
	 * reused.
	 */
	private static final String DRIVING_SEGMENT_FIELDS = "cnum,starttime,endtime,mileage,totalmileage,maxspeed,startprovince,startcity,startaddrdetail,endprovince,endcity,endaddrdetail,startgpstime,"
			+ "startlng,startlat,endgpstime,endlng,endlat,avgoil,oil,oilcost,speedc,brakec,roundc,updatetime";

	/**
	 * Page size for date requests, sent as the string "count" parameter.
	 */
	private static final String DATE_COUNT = "10";
	private EquipManager equipManager;
	private ProtocolManager protocolManager;
	private TextButtonItem editItem;

	private TextView topDateTv;
	private TextView topMonthTv;
	private PullToRefreshListView pullListDate;
	private PullRefreshSwipeListview drivingSegList;
	private CarTrajectoryRecordAdapter carTrajectoryRecordAdapter;
	private DrivingDateAdapter drivingDateAdapter;
	/**
	 * Holds the segments of the selected date; a successful response clears and refills it, while
	 * a failure replaces it with an empty list.
	 */
	private ArrayList<DrivingSegmentEntry> loadDrivingSegments;

	private HttpAction drivingDateHttp;
	private HttpAction drivingSegmentHttp;
	/**
	 * Only postDrivingDate sets this, and the segment and delete requests read it as "cnum".
	 */
	private String workingCarNum = "";
	private boolean isEditMode = false;
	/**
	 * End time of the first segment returned for the newest date (index 0); day and month deletes
	 * that reach today use it as the end of the range.
	 */
	private String currentDayLastRecord = "";
	/**
	 * True when the last date request was sent with an empty date, meaning a fresh load from the
	 * top; false when paging further back.
	 */
	private boolean isPullDownToRefresh = true;
	/**
	 * The value -1 means no date is selected.
	 */
	private int currentDateIndex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_template_2,
				R.layout.activity_trajectory_history);
		mTitleBar.setTitle("历史");
		mTitleBar.addItem(new BackItem(this), TitleBar.SIDE_TYPE.LEFT);
		equipManager = (EquipManager) getManager(EquipManager.class);
		protocolManager = (ProtocolManager) getManager(ProtocolManager.class);

		topDateTv = (TextView) findViewById(R.id.tv_traj_his_date);
		topMonthTv = (TextView) findViewById(R.id.tv_traj_his_month);
		pullListDate = (PullToRefreshListView) findViewById(R.id.pull_list_date);
		drivingSegList = (PullRefreshSwipeListview) findViewById(R.id.list_driving_segments);
		// Only the date list pulls to refresh; this list just shows the segments of one date.
		drivingSegList.setMode(PullToRefreshBase.Mode.DISABLED);
		carTrajectoryRecordAdapter = new CarTrajectoryRecordAdapter(this);
		drivingSegList.setAdapter(carTrajectoryRecordAdapter);
		// Swipe-to-delete starts off and is enabled further down only for non-accredited
		// equipment.
		drivingSegList.getRefreshableView().setSwipeAble(false);

		carTrajectoryRecordAdapter
				.setDeleteClickLister(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Closes any open swipe row before deleting the segment stored in the
						// button's tag.
						drivingSegList.hiddenRight();
						DrivingSegmentEntry item = (DrivingSegmentEntry) v
								.getTag();
						deleteDrivingBySeg(item);
					}
				});

		drivingDateAdapter = new DrivingDateAdapter(this);
		pullListDate.setAdapter(drivingDateAdapter);
		pullListDate.setOnRefreshListener(pullListener);
		pullListDate.setMode(PullToRefreshBase.Mode.BOTH);
		pullListDate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The pull-to-refresh list counts its header rows in position; for example,
				// position 1 with one header maps to date index 0.
				int newPos = position - pullListDate.getRefreshableView().getHeaderViewsCount();
				// Tapping the date that is already selected does nothing, so the segments are not
				// fetched again.
				if (currentDateIndex != newPos) {
					drivingSegList.hiddenRight();
					selectDate(newPos);
				}
			}
		});
		// Without a working equipment, or when it is accredited, swiping stays off and no delete
		// listener is set, so the per-day delete buttons do nothing.
		if (equipManager.getWorkingEquip() != null
				&& !equipManager.getWorkingEquip().isAccredit()) {
			drivingSegList.getRefreshableView().setSwipeAble(true);
			drivingDateAdapter.setDeleteListener(this);
		}

		loadDrivingSegments = new ArrayList<DrivingSegmentEntry>();
		// An empty date asks for the newest page of dates.
		postDrivingDate("");
	}

	private PullToRefreshBase.OnRefreshListener2<ListView> pullListener = new PullToRefreshBase.OnRefreshListener2<ListView>() {

		@Override
		public void onPullDownToRefresh(
				PullToRefreshBase<ListView> refreshView) {
			postDrivingDate("");
		}

		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			// Pulling up with no dates just ends the spinner; otherwise the oldest loaded date is
			// sent as the cursor for the next page.
			int size = drivingDateAdapter.getCount();
			if (size == 0) {
				pullListDate.onRefreshComplete();
			} else {
				String day = drivingDateAdapter.getItem(size - 1);
				postDrivingDate(day);
			}
		}

	};
	private ActionListener<ArrayList<String>> drivingDateListener = new ActionListener<ArrayList<String>>() {
		@Override
		public void onSuccess(ArrayList<String> result) {
			// The spinner is stopped before anything else, whatever the result.
			pullListDate.onRefreshComplete();
			// A fresh load replaces the list: an empty result resets the whole screen through
			// clearStatus, and a non-empty one adds the edit button for non-accredited equipment.
			if (isPullDownToRefresh) {
				drivingDateAdapter.clear();
				if (result == null || result.size() < 1) {
					clearStatus();
				} else {
					if (equipManager.getWorkingEquip() != null
							&& !equipManager.getWorkingEquip().isAccredit()) {
						addEditItem();
					}
				}
			}
			// Paged results are appended; only a fresh load selects the first date automatically.
			if (result != null && result.size() > 0) {
				drivingDateAdapter.addItems(result);
				if (isPullDownToRefresh) {
					selectDate(0);
				}
			}
		}

		@Override
		public void onFailure(int resultCode, String error) {
			pullListDate.onRefreshComplete();
		}
	};
	private ActionListener<ArrayList<DrivingSegmentEntry>> drivingSegmentListener = new ActionListener<ArrayList<DrivingSegmentEntry>>() {
		@Override
		public void onSuccess(ArrayList<DrivingSegmentEntry> result) {
			if (loadDrivingSegments == null) {
				loadDrivingSegments = new ArrayList<DrivingSegmentEntry>();
			}
			// Each response replaces the previous date's segments rather than adding to them.
			loadDrivingSegments.clear();
			if (result != null && result.size() > 0) {
				loadDrivingSegments.addAll(result);
				// Only the newest date updates currentDayLastRecord, which takes element 0's
				// endTime.
				if (currentDateIndex == 0) {
					currentDayLastRecord = loadDrivingSegments.get(0).endTime;
				}
			}
			carTrajectoryRecordAdapter.setList(loadDrivingSegments);
		}

		@Override
		public void onFailure(int resultCode, String error) {
			// On failure the list is shown empty.
			loadDrivingSegments = new ArrayList<DrivingSegmentEntry>(0);
			carTrajectoryRecordAdapter.setList(loadDrivingSegments);
		}
	};

	private void addEditItem() {
		// The null check stops repeated refreshes from adding a second button; a new button always
		// starts outside edit mode.
		if (editItem == null) {
			editItem = new TextButtonItem(this, "编辑", this);
			mTitleBar.addItem(editItem, TitleBar.SIDE_TYPE.RIGHT);
			isEditMode = false;
			carTrajectoryRecordAdapter.setEditMode(false);
		}
	}

	private void postDrivingDate(String date) {
		// With no working car or an empty car number, the spinner is stopped and nothing is sent.
		if (equipManager.getWorkingEquip() == null
				|| TextUtils.isEmpty(equipManager.getWorkingEquip().carNum)) {
			pullListDate.onRefreshComplete();
			return;
		}
		workingCarNum = equipManager.getWorkingEquip().carNum;
		// drivingDateListener reads this later to choose between replacing and appending.
		isPullDownToRefresh = TextUtils.isEmpty(date);
		if (drivingDateHttp == null) {
			drivingDateHttp = new HttpAction(HttpMethodType.GET_DRIVING_DATE);
			drivingDateHttp.setActionListener(drivingDateListener);
			drivingDateHttp.putParam("count", DATE_COUNT);
		}
		// Only cnum and date change from one call to the next on the reused action.
		drivingDateHttp.putParam("cnum", workingCarNum);
		drivingDateHttp.putParam("date", date);
		protocolManager.submit(drivingDateHttp);
	}

	private void postDrivingSegment(String date) {
		if (drivingSegmentHttp == null) {
			drivingSegmentHttp = new HttpAction(
					HttpMethodType.GET_DRIVING_SEGMENTS);
			drivingSegmentHttp.setActionListener(drivingSegmentListener);
			drivingSegmentHttp.putParam("fields", DRIVING_SEGMENT_FIELDS);
		}
		drivingSegmentHttp.putParam("cnum", workingCarNum);
		drivingSegmentHttp.putParam("date", date);
		protocolManager.submit(drivingSegmentHttp);
	}

	@Override
	public void onBackPressed() {
		// In edit mode, Back leaves edit mode by simulating a click on the edit button instead of
		// closing the screen.
		if (isEditMode && editItem != null) {
			editItem.performClick();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		// The title-bar text button toggles edit mode, shows and wires the month-delete button,
		// relabels itself, and redraws the date rows so their day-delete buttons appear or hide.
		if (v.getId() == R.id.tb_text_btn) {
			drivingSegList.hiddenRight();
			TextView textBtn = (TextView) v;
			isEditMode = !isEditMode;
			ImageButton btnMonth = (ImageButton) findViewById(R.id.btn_driving_delete_month);
			if (isEditMode) {
				btnMonth.setVisibility(View.VISIBLE);
				btnMonth.setOnClickListener(this);
				textBtn.setText("取消");
			} else {
				btnMonth.setVisibility(View.GONE);
				btnMonth.setOnClickListener(null);
				textBtn.setText("编辑");
			}
			carTrajectoryRecordAdapter.setEditMode(isEditMode);
			drivingDateAdapter.notifyDataSetChanged();
		} else if (v.getId() == R.id.btn_driving_delete_day) {
			// DrivingDateAdapter.getView stores the row position in this tag.
			int pos = (Integer) v.getTag();
			deleteDrivingByDay(pos);
		} else if (v.getId() == R.id.btn_driving_delete_month) {
			deleteDrivingByMonth();
		}
	}

	private void selectDate(int index) {
		// Indexes out of range, including -1 and any index into an empty list, are ignored.
		if (index < drivingDateAdapter.getCount() && index >= 0) {
			currentDateIndex = index;
			drivingDateAdapter.setSelected(index);
			String date = drivingDateAdapter.getItem(index);
			postDrivingSegment(date);

			// A date string that does not parse shows "--" as the month.
			Calendar c = drivingDateAdapter.getCalendar(index);
			topDateTv.setText(date);
			if (c == null) {
				topMonthTv.setText("--");
			} else {
				topMonthTv.setText(DateUtils.month(c.get(Calendar.MONTH)));
			}
		}
	}

	/**
	 * Leaves edit mode first, because performClick toggles it off, then resets both headers,
	 * removes the edit button, empties both lists and clears the selection.
	 */
	private void clearStatus() {
		if (isEditMode && editItem != null) {
			editItem.performClick();
		}
		topDateTv.setText("--");
		topMonthTv.setText("--");
		if (editItem != null) {
			mTitleBar.removeBySide(TitleBar.SIDE_TYPE.RIGHT);
			editItem = null;
		}
		carTrajectoryRecordAdapter.clear();
		carTrajectoryRecordAdapter.notifyDataSetChanged();
		drivingDateAdapter.clear();
		drivingDateAdapter.notifyDataSetChanged();
		currentDateIndex = -1;
	}

	/**
	 * The delete request is sent only when the confirm button of the dialog is pressed; the
	 * callback runs after the server replies.
	 */
	private void deleteDrivingSeg(final String startTime, final String endTime,
			final Callback<Void> callback) {
		String title = "";
		String msg = "删除后将无法恢复，是否确认删除选中的轨迹记录？";
		View.OnClickListener btnComfirm = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitDeleteDrivingSeg(startTime, endTime, callback);
			}
		};

		showAlterDialog(title, msg, "确认", "取消", true,new View.OnClickListener[]{btnComfirm});
	}

	/**
	 * Builds a new action for each deletion, sends it through the RESTful path, and on failure
	 * notifies the callback before showing the server error or a default message.
	 */
	private void submitDeleteDrivingSeg(String startTime, String endTime,
			final Callback<Void> callback) {
		showLoading("正在删除，请稍候");

		HttpAction deleteDrivingHttp = new HttpAction(
				HttpMethodType.DELETE_DRIVING_SEGMENTS);
		deleteDrivingHttp.putParam("starttime", startTime);
		deleteDrivingHttp.putParam("endtime", endTime);
		deleteDrivingHttp.putParam("cnum", workingCarNum);

		deleteDrivingHttp.setActionListener(new ActionListener<Void>() {
			@Override
			public void onSuccess(Void result) {
				dismissLoading();
				if (callback != null) {
					callback.notify(null, true);
				}
			}

			@Override
			public void onFailure(int resultCode, String error) {
				dismissLoading();
				if (callback != null) {
					callback.notify(error, false);
				}
				String s = TextUtils.isEmpty(error) ? "删除失败" : error;
				showToast(s);
			}
		});
		protocolManager.submitWithRestful(deleteDrivingHttp);
	}

	/**
	 * A null item is ignored; this path sends the request without the confirmation dialog, and the
	 * row is removed only on success.
	 */
	private void deleteDrivingBySeg(final DrivingSegmentEntry item) {
		if (item == null) {
			return;
		}
		submitDeleteDrivingSeg(item.startTime, item.endTime, new Callback<Void>() {
			@Override
			protected void onSucceed(Void object) {
				carTrajectoryRecordAdapter.removeItem(item);
			}

			@Override
			protected void onError(Object object) {
			}
		});
	}

	private void deleteDrivingByDay(final int pos) {
		// Positions that are no longer in range are ignored.
		if (pos < 0 || pos >= drivingDateAdapter.getCount()) {
			return;
		}
		Calendar c = drivingDateAdapter.getCalendar(pos);
		if (c == null) {
			showToast("删除失败");
			return;
		}
		// The range starts at the selected day's midnight; its end depends on whether that day is
		// today.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// current day
		String currentDay = sdf.format(Calendar.getInstance().getTime());
		String selectedDay = sdf.format(c.getTime());
		String startTime = selectedDay + " 00:00:00";
		String endTime = "";
		String lastDay = "";
		if (currentDayLastRecord.length() >= 10) {
			lastDay = currentDayLastRecord.substring(0, 10);
		}
		// If the selected day is today and the last recorded segment also falls on it, the range
		// stops at that segment's end time; otherwise it runs to the next day's midnight, so day D
		// gives D 00:00:00 to D+1 00:00:00.
		if (currentDay.equals(selectedDay) && lastDay.equals(selectedDay)
				&& !TextUtils.isEmpty(currentDayLastRecord)) {
			endTime = currentDayLastRecord;
		} else {
			// Calendar.add rolls over month and year ends, so the last day of a month ends at the
			// 1st of the next month.
			c.add(Calendar.DAY_OF_MONTH, 1);
			endTime = sdf.format(c.getTime()) + " 00:00:00";
		}
		deleteDrivingSeg(startTime, endTime, new Callback<Void>() {
			@Override
			protected void onSucceed(Void object) {
				// removeItem returns the adjusted selected index.
				int selectedPosNew = drivingDateAdapter.removeItem(pos);
				// An empty list resets the screen; deleting the selected day reloads whatever date
				// now holds the selection; otherwise only the stored index is updated.
				if (drivingDateAdapter.getCount() < 1) {
					clearStatus();
				} else if (currentDateIndex == pos) {
					selectDate(selectedPosNew);
				} else {
					currentDateIndex = selectedPosNew;
				}
			}

			@Override
			protected void onError(Object object) {
			}
		});
	}

	private void deleteDrivingByMonth() {
		// The month comes from the header date, which is the selected date; the "--" placeholder
		// fails to parse and shows the error toast.
		Calendar c = drivingDateAdapter
				.getCalendar(topDateTv.getText().toString());
		if (c == null) {
			showToast("删除失败");
			return;
		}
		String currentMonth = calendarToString(Calendar.getInstance(),
				"yyyy-MM");
		String selectedMonth = calendarToString(c, "yyyy-MM");
		String lastMonth = "";
		if (currentDayLastRecord.length() >= 7) {
			lastMonth = currentDayLastRecord.substring(0, 7);
		}
		String startTime = selectedMonth + "-01 00:00:00";
		String endTime = "";
		// Inside the current month, with the last record also in it, the range ends at that
		// record; otherwise it runs to the 1st of the next month, rolling December over into
		// January.
		if (currentMonth.equals(selectedMonth) && lastMonth.equals(selectedMonth)) {
			endTime = currentDayLastRecord;
		} else {
			c.add(Calendar.MONTH, 1);
			endTime = calendarToString(c, "yyyy-MM") + "-01 00:00:00";
		}
		deleteDrivingSeg(startTime, endTime, new Callback<Void>() {
			@Override
			protected void onSucceed(Void object) {
				// Removes every date of the month and maps the old selected index onto the shorter
				// list.
				int newPos = drivingDateAdapter.removeMonthItems(selectedMonth,currentDateIndex);

				if (drivingDateAdapter.getCount() < 1) {
					clearStatus();
				} else {
					if (newPos >= drivingDateAdapter.getCount()) {
						newPos = drivingDateAdapter.getCount() - 1;
					}
					// The index is clamped to the shorter list first. It is reloaded even when
					// unchanged, since the selected date's month is gone and the row now holds
					// a different date.
					selectDate(newPos);

				}

			}

			@Override
			protected void onError(Object object) {
			}
		});
	}

	/**
	 * Returns null if the pattern or formatting throws; the exception is logged.
	 */
	private String calendarToString(Calendar c, String pattern) {
		String strDate = null;
		SimpleDateFormat sdf = null;
		try {
			sdf = new SimpleDateFormat(pattern);
			strDate = sdf.format(c.getTime());
		} catch (Exception e) {
			Logger.e(e);
		}
		return strDate;
	}

	/**
	 * Holds date strings that getCalendar parses with the "yyyy-MM-dd" pattern, and draws the row
	 * for each one.
	 */
	private class DrivingDateAdapter extends ArrayListAdapter<String> {
		/**
		 * Index of the highlighted row; it starts at 0.
		 */
		private int selected;
		private View.OnClickListener deleteListener;

		public DrivingDateAdapter(Context context) {
			super(context);
		}

		public void setSelected(int index) {
			selected = index;
			notifyDataSetChanged();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			Holder h;
			if (convertView == null) {
				h = new Holder();
				convertView = inflater.inflate(
						R.layout.item_list_car_traj_his_date, null);
				h.date = (TextView) convertView
						.findViewById(R.id.tv_item_list_car_traj_his_date_date);
				h.week = (TextView) convertView
						.findViewById(R.id.tv_item_list_car_traj_his_date_week);
				h.bg = convertView
						.findViewById(R.id.rlayout_item_list_car_traj_his_date_bg);
				h.btnDelete = (ImageButton) convertView
						.findViewById(R.id.btn_driving_delete_day);
				convertView.setTag(h);
			} else {
				h = (Holder) convertView.getTag();
			}
			// An unparsable date falls back to today, but only for display.
			Calendar c = getCalendar(position);
			if (c == null) {
				c = Calendar.getInstance();
			}

			h.date.setText(c.get(Calendar.DAY_OF_MONTH) + "日");
			h.week.setText("" + DateUtils.week(c.get(Calendar.DAY_OF_WEEK)));

			// The selected row uses the highlight background; other rows alternate between two
			// colors by position parity.
			if (selected == position) {
				h.date.setTextColor(Color.WHITE);
				h.week.setTextColor(Color.WHITE);
				h.bg.setBackgroundResource(R.drawable.img_bg_trajectory_date_selected);
			} else {
				h.date.setTextColor(0xFF5F5174);
				h.week.setTextColor(0xFF5F5174);
				h.bg.setBackgroundDrawable(new ColorDrawable(
						position % 2 == 0 ? 0xFFF6F5FC : 0xFFE8E6E7));
			}
			// Reads the activity's isEditMode; the button's tag carries the position, and clicks
			// go to deleteListener only when one was set.
			if (isEditMode) {
				h.btnDelete.setVisibility(View.VISIBLE);
				h.btnDelete.setTag(position);
				h.btnDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (deleteListener != null) {
							deleteListener.onClick(v);
						}
					}
				});
			} else {
				h.btnDelete.setVisibility(View.GONE);
				h.btnDelete.setOnClickListener(null);
			}
			return convertView;
		}

		public Calendar getCalendar(int position) {
			String timeStr = (String) getItem(position);
			return getCalendar(timeStr);
		}
		
		/**
		 * Returns null when parsing fails; SimpleDateFormat.parse reads from the start of the
		 * string, so text after a valid date is ignored.
		 */
		public Calendar getCalendar(String timeStr) {
			Calendar c = Calendar.getInstance();
			String PATTERN_DATE = "yyyy-MM-dd";
			SimpleDateFormat sdf;
			Date date;
			try {
				sdf = new SimpleDateFormat(PATTERN_DATE);
				date = sdf.parse(timeStr);
				c.setTime(date);
			} catch (ParseException e) {
				e.printStackTrace();
				c = null;
			}
			
			return c;
		}

		public void setDeleteListener(View.OnClickListener l) {
			deleteListener = l;
		}

		/**
		 * Keeps the selection on the same index after a removal, moving it to the new last row if
		 * the removed row was last, or shifting it down if the removed row came before it; for
		 * example, with 5 rows and row 2 selected, removing row 0 gives 1. Returns -1 if removal
		 * throws.
		 */
		public int removeItem(int pos) {
			int selectedPosNew = -1;
			try {
				mList.remove(pos);
				if (pos == selected) {
					if (pos >= getCount()) {
						selected = getCount() - 1;
					}
				} else if (pos < selected) {
					selected--;
				}
				notifyDataSetChanged();
				selectedPosNew = selected;
			} catch (Exception e) {
				Logger.e(e);
			}
			return selectedPosNew;
		}
		
		/**
		 * Keeps the dates that do not contain monthStr; tempPos is the last matching index and
		 * countRemove the number of matches, which together mark the block
		 * tempPos-countRemove+1..tempPos. Example: rows 2, 3 and 4 match, so tempPos is 4 and
		 * countRemove is 3; a selection of 3 becomes 2, 5 becomes 2, and 1 stays 1. With no
		 * matches the block is empty and the index stays the same.
		 */
		public int removeMonthItems(String monthStr, int selectedPos) {
			ArrayList<String> tempItemList = new ArrayList<String>();
			int size = mList.size();
			int tempPos = 0;
			int countRemove = 0;
			for (int i = 0; i < size; i++) {
				String item = mList.get(i);
				if(item.contains(monthStr)) {
					tempPos = i;
					countRemove++;
				} else {
					tempItemList.add(item);
				}
			}
			setList(tempItemList);
			int posNew = selectedPos;
			if(selectedPos >= tempPos - countRemove + 1 && selectedPos <= tempPos) {
				posNew = tempPos - countRemove + 1;
			} else if(selectedPos > tempPos) {
				posNew = selectedPos - countRemove;
			}
			
			return posNew;

		}

		/**
		 * Caches the row's child views in the row's tag so recycled rows skip findViewById.
		 */
		private class Holder {
			TextView date;
			TextView week;
			View bg;
			ImageButton btnDelete;
		}
	}
}
