/*
 * Shows a list of AppItem records as rows with a name, an optional description and a switch.
 * getView reuses row views through a ViewHolder kept in the view's tag. Each bind attaches a fresh
 * listener tied to the row's position. Flipping a switch writes the new state into the shared
 * AppItem, then hands that item to the callback given at construction. The list is held by
 * reference, so changes the caller makes to it show on the next refresh.
 */
package com.huawei.android.karaokeeffect;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;

public class AppListAdapter extends BaseAdapter {

	/**
	 * Receives the AppItem after its mChecked field has already been set to the switch's new
	 * state.
	 */
	public interface ListItemSwitchCallback {
		void onListItemSwitchChanged(AppItem appItem);
	};

	private List<AppItem> mAppList;
	private final LayoutInflater mInflater;
	private int mResource;
	private ListItemSwitchCallback mItemSwitchCallback;
	private int mMode;

	public AppListAdapter(Context context, List<AppItem> objects, int resource,
			ListItemSwitchCallback listener) {
		mAppList = objects;
		mResource = resource;
		mItemSwitchCallback = listener;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setMode(int mode) {
		mMode = mode;
	}

	@Override
	public int getCount() {
		// A null list is shown as an empty list rather than failing.
		return mAppList == null ? 0 : mAppList.size();
	}

	@Override
	public Object getItem(int position) {
		return mAppList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(mResource, parent, false);

			holder = new ViewHolder();
			holder.nameTView = (TextView) convertView
					.findViewById(R.id.app_name);
			holder.descriptionTView = (TextView) convertView
					.findViewById(R.id.app_description);
			holder.appSwitch = (Switch) convertView
					.findViewById(R.id.app_switch);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The old listener must be detached first: the row may be recycled, and setChecked below
		// would otherwise fire the listener bound to the previous position and overwrite that
		// item.
		holder.appSwitch.setOnCheckedChangeListener(null);

		AppItem item = mAppList.get(position);

		holder.nameTView.setText(item.mLabel);
		holder.appSwitch.setChecked(item.mChecked);
		holder.appSwitch.setOnCheckedChangeListener(new SwitchChangeListener(
				position));

		// Rows with a description hide the switch but keep its space (INVISIBLE), while rows
		// without one drop the description view entirely (GONE).
		if (item.mDescription != null) {
			holder.descriptionTView.setVisibility(View.VISIBLE);
			holder.descriptionTView.setText(item.mDescription);
			holder.appSwitch.setVisibility(View.INVISIBLE);
		} else {
			holder.descriptionTView.setVisibility(View.GONE);
			holder.appSwitch.setVisibility(View.VISIBLE);
			convertView.setAlpha(1);
		}

		return convertView;
	}

	private static class ViewHolder {
		public TextView nameTView;
		public TextView descriptionTView;
		public Switch appSwitch;
	}

	private class SwitchChangeListener implements
			CompoundButton.OnCheckedChangeListener {

		private int mPos;

		public SwitchChangeListener(int pos) {
			mPos = pos;
		}

		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// The position was captured at bind time, so this reads whatever item sits at that
			// index in the list now.
			AppItem item = mAppList.get(mPos);
			if (item != null) {
				item.mChecked = isChecked;
				Log.i("AppListAdapter", "onCheckedChanged item.PackageName:"
						+ item.mPackageName + "item.mChecked:" + item.mChecked);
				mItemSwitchCallback.onListItemSwitchChanged(item);
			}
		}
	}

	public static class AppItem {
		CharSequence mLabel;
		CharSequence mPackageName;
		int mType;
		CharSequence mDescription;
		boolean mChecked = false;
	}
}
