/*
 * Base adapter for Android list views that serves rows from a held list, while each subclass
 * supplies getView. The list stays null until setList runs, and a null list reads as zero rows.
 * setList keeps the caller's list itself, not a copy, then calls the onSetList hook with its size
 * and notifies attached views. appendData adds to that same list.
 */
package cn.zenrevik.ui.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class ArrayListAdapter<T> extends BaseAdapter {

    protected Activity mContext;
    protected List<T> mList;

    public ArrayListAdapter(Activity context) {
        super();
        this.mContext = context;
    }

    @Override
    public final int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public final T getItem(int position) {
        return mList == null ? null : mList.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // The row id is just the position, so ids are not tied to items and shift when the list
        // changes.
        return position;
    }

    @Override
    public abstract View getView(int position, View convertView, ViewGroup parent);

    public void onSetList(int size) {
    }

    /**
     * tList must not be null, since its size is read before anything is notified.
     */
    public void setList(List<T> tList) {
        mList = tList;
        onSetList(tList.size());
        notifyDataChanged();
    }

    public void clearAdapter() {
        // The held list is cleared in place and views are not notified, so the caller must refresh
        // them; mList must already be set.
        mList.clear();
    }

    public void appendData(List<T> items) {
        if (items != null) {
            // Requires setList to have run first, because the items are added into the current
            // list.
            mList.addAll(items);
            notifyDataChanged();
        }
    }

    public final List<T> getList() {
        return mList;
    }

    /**
     * A null array is ignored; otherwise the elements are copied in order into a new ArrayList and
     * passed to setList(List).
     */
    public final void setList(T[] array) {
        if (array != null) {
            ArrayList<T> list = new ArrayList<T>(array.length);
            for (T t : array) {
                list.add(t);
            }
            setList(list);
        }
    }

    public void notifyDataChanged() {
        this.notifyDataSetChanged();
    }
}
