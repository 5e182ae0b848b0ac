/*
 * Holds list data for AdapterView widgets in one owned ArrayList. Every mutator changes that list
 * and then calls notifyDataSetChanged, and the BaseAdapter count, item and id methods read from
 * the same list.
 */
package com.velsabex.c1952d.chery.ui.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.velsabex.c1952d.chery.logic.manager.BaseManager;
import com.velsabex.c1952d.chery.logic.manager.ManagerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * 以ArrayList为数据的Adapter基类，子类只需实现getView
 */
public abstract class ArrayListAdapter<T> extends BaseAdapter {

	/**
	 * mContext and context hold the same object; subclasses may use either.
	 */
	protected Context mContext;
	protected Context context;
	protected LayoutInflater inflater;
	/** 数据，不为null */
	protected ArrayList<T> mList = new ArrayList<T>();

	public ArrayListAdapter(Context context) {
		this.mContext = context;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * 替换数据并刷新。传入的就是getList()返回的列表时保留它，只刷新。
	 */
	public void setList(List<T> list) {
		// Without this check, passing getList() back in would clear the list and then add it to
		// itself, leaving it empty.
		if (list != mList) {
			mList.clear();
			if (list != null) {
				mList.addAll(list);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * 返回Adapter自己的列表（不是副本）
	 */
	public ArrayList<T> getList() {
		return mList;
	}

	/**
	 * 追加数据并刷新，null忽略
	 */
	public void addItems(List<T> list) {
		if (list == null) {
			return;
		}
		mList.addAll(list);
		notifyDataSetChanged();
	}

	public void addItem(T item) {
		mList.add(item);
		notifyDataSetChanged();
	}

	public void removeItem(T item) {
		// Removes only the first element equal to item by equals; a missing item still triggers a
		// refresh.
		mList.remove(item);
		notifyDataSetChanged();
	}

	public void clear() {
		mList.clear();
		notifyDataSetChanged();
	}

	/**
	 * 获取Manager，用构造时传入的context
	 */
	@SuppressWarnings("unchecked")
	protected <M extends BaseManager> M getManager(Class<? extends BaseManager> ownerClass) {
		// Because mContext is passed, the manager's shared context is switched to this adapter's
		// context.
		return (M) ManagerFactory.getInstance().getManager(mContext, ownerClass);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public T getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids change when items move.
		return position;
	}
}
