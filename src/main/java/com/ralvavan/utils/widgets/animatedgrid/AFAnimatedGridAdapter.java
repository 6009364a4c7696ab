/*
 * Grid adapter that tracks checked positions and supports a two-step delete. deleteTamporarily
 * removes an item and stashes it with its former position. cancelDelete reinserts every stashed
 * item, and getViewRecycled restores one at a time. validateDelete drops the stash and removes the
 * checked positions instead. checkedPosition and selectAllItems keep checked positions in
 * descending order, and getView marks Checkable views from that list.
 */
package com.ralvavan.utils.widgets.animatedgrid;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;

import com.ralvavan.utils.adapter.AFGenAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AFAnimatedGridAdapter<T> extends AFGenAdapter<T> {

	boolean isActivated = false;
	/**
	 * New entries go to the front, so the newest deletion is reinserted first; deleting position 5
	 * then 2 gives [2, 5], and adding at 2 then at 5 restores both indices.
	 */
	List<tampElement> _dataTamp = new ArrayList<AFAnimatedGridAdapter<T>.tampElement>();
	List<Integer> _positionChecked = new ArrayList<Integer>();

	public AFAnimatedGridAdapter(Context context, List<T> dataItems, Class<?> className) {
		super(context, dataItems, className);
	}

	public void updateModel(List<T> newData) {
		_dataItems = newData;
		notifyDataSetChanged();
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	public void deleteTamporarily(int position) {
		_dataTamp.add(0, new tampElement(position, _dataItems.get(position)));
		_dataItems.remove(position);
	}

	public void cancelDelete() {
		for (tampElement data : _dataTamp) {
			_dataItems.add(data._position, data._data);
		}
		_dataTamp.clear();
		_positionChecked.clear();
		notifyDataSetChanged();
	}

	public void validateDelete() {
		_dataTamp.clear();
		for (Integer pos : _positionChecked) {
			// Descending order means removing 7 before 3 leaves 3 pointing at the same item;
			// positions beyond the current size are skipped.
			if (_dataItems.size() > pos) {
				deleteItem(pos);
			}
		}
		_positionChecked.clear();
	}

	public void deleteItem(int pos) {
		_dataItems.remove(pos);
	}

	public int[] getCheckedElement() {
		int[] tamp = new int[_positionChecked.size()];
		for (int i = 0; i < _positionChecked.size(); i++) {
			tamp[i] = _positionChecked.get(i);
		}
		return tamp;
	}

	public void selectAllItems() {
		// Inserting at the front while counting up gives descending order; existing checks are replaced.
		_positionChecked.clear();
		for (int i = 0; i < getCount(); i++) {
			_positionChecked.add(0, i);
		}
		notifyDataSetChanged();
	}

	public boolean isActivated() {
		return isActivated;
	}

	public void setActivated(boolean activated) {
		this.isActivated = activated;
	}

	public void swapItems(int pos1, int pos2) {
		Collections.swap(_dataItems, pos1, pos2);
	}

	/** Inserts the position keeping the checked positions in descending order */
	public void checkedPosition(int pos) {
		int index = 0;
		for (index = 0; index < _positionChecked.size(); index++) {
			// Stops at the first entry not above pos, so pos 5 in [9, 4, 1] lands at index 1,
			// giving [9, 5, 4, 1]; an equal value goes before its twin.
			if (pos >= _positionChecked.get(index)) {
				break;
			}
		}
		_positionChecked.add(index, pos);
	}

	public void uncheckedPosition(Integer pos) {
		// The Integer parameter selects remove(Object), so the value is removed wherever it sits,
		// not the entry at that index.
		_positionChecked.remove(pos);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		if (v instanceof Checkable) {
			((Checkable) v).setChecked(_positionChecked.contains(position));
		}
		return v;
	}

	public int[] getPositionToRecycled() {
		int[] tamp = new int[_dataTamp.size()];
		int index = 0;
		for (tampElement data : _dataTamp) {
			tamp[index] = data._position;
			index++;
		}
		return tamp;
	}

	public View getViewRecycled(int position, View reused, ViewGroup mGridView) {
		View item = null;
		tampElement tamp = null;
		for (tampElement data : _dataTamp) {
			// With no stash entry for this position, null is returned and the data is left as is.
			if (data._position == position) {
				tamp = data;
				break;
			}
		}
		if (tamp != null) {
			_dataTamp.remove(tamp);
			_dataItems.add(tamp._position, tamp._data);
			item = getView(position, reused, mGridView);
		}
		return item;
	}

	public boolean isAllItemSelected() {
		// An empty list with nothing checked also counts as all selected, since 0 >= 0.
		return _positionChecked.size() >= _dataItems.size();
	}

	/**
	 * Pairs a removed item with the position it had when removed.
	 */
	public class tampElement {
		tampElement(int pos, T data) {
			_position = pos;
			_data = data;
		}

		int _position;
		T _data;
	}

	
	
}
