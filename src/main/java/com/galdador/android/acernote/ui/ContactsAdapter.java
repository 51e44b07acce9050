/*
 * Backs a contacts list that can be narrowed by typed text. The adapter keeps two parallel full
 * lists, contact records and display strings matched by index, and ContactFilter builds filtered
 * copies of both on a background pass, then publishResults swaps them in together and refreshes
 * the views. Count uses the filtered list once it exists, while item text, row views and contact
 * lookups always read the filtered lists, so those need a filter pass to have set them first.
 */
package com.galdador.android.acernote.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdador.android.acernote.R;
import com.galdador.android.acernote.ui.GoogleDriveSettingActivity.ContactInfo;

import java.util.ArrayList;
import java.util.List;

public class ContactsAdapter extends BaseAdapter implements Filterable{

	private LayoutInflater mInflater;
	/**
	 * mContactsInfo and mContacts are read by the same index, so both must have the same length
	 * and order.
	 */
	private List<ContactInfo> mContactsInfo = null;
	/**
	 * Null until a filter with non-empty text finishes; after that, count and rows come from these
	 * lists.
	 */
	private List<ContactInfo> mTempContactsInfo = null;
	private List<String> mTempContacts = null;
	private List<String> mContacts = null;

	private Filter mFilter;
	private int mFilterStart = -1;

	public ContactsAdapter(Context context, List<ContactInfo> mContactsInfo,
			List<String> contacts) {
		mInflater = LayoutInflater.from(context);
		this.mContactsInfo = mContactsInfo;
		this.mContacts = contacts;
	}

	@Override
	public int getCount() {
		// Before any filter result, the full contact list gives the count.
		return mTempContactsInfo != null ? mTempContactsInfo.size()
				: mContactsInfo.size();
	}

	@Override
	public String getItem(int position) {
		// Returns text such as name<email>, built from the filtered records.
		return getDisplayContactInfo(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Filter getFilter() {
		// Created once and reused, so every call returns the same filter.
		if (mFilter == null) {
			mFilter = new ContactFilter();
		}
		return mFilter;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewTag viewTag;

		if (null == convertView) {
			convertView = mInflater.inflate(R.layout.contact_list, null);

			viewTag = new ViewTag(
					(TextView) convertView.findViewById(R.id.name),
					(TextView) convertView.findViewById(R.id.email));

			convertView.setTag(viewTag);
		} else {
			viewTag = (ViewTag) convertView.getTag();
		}

		// Rows show the display string from the filtered parallel list, not the record's name
		// field.
		viewTag.name.setText(mTempContacts.get(position));

		return convertView;
	}

	class ViewTag {
		ImageView icon;
		TextView name;
		TextView email;

		public ViewTag(TextView name, TextView email) {
			this.name = name;
			this.email = email;
		}

	}

	public ContactInfo getContactInfo(int position) {
		return mTempContactsInfo.get(position);
	}

	public String getDisplayContactInfo(int position) {
		return mTempContactsInfo.get(position).name + "<"
				+ mTempContactsInfo.get(position).email + ">";
	}

	/**
	 * False both before any filtering and when the last filter matched nothing.
	 */
	public boolean isFiltered() {
		return mTempContacts != null && mTempContacts.size() > 0 ? true : false;
	}

	class ContactFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults result = new FilterResults();
			List<ContactInfo> tempInfo = new ArrayList<ContactInfo>();
			List<String> temp = new ArrayList<String>();

			// Empty or null text leaves values null, so publishResults keeps the previous filtered
			// lists instead of restoring the full list.
			if (constraint != null && constraint.length() > 0) {
				// case-insensitive prefix match on name or e-mail
				String prefix = constraint.toString().toLowerCase();
				for (int i = 0; i < mContactsInfo.size(); i++) {
					String tempContactName = mContactsInfo.get(i).name;
					String tempContactEmail = mContactsInfo.get(i).email;
					// For example, prefix jo matches a name John or an email jo@mail, but not a
					// name Ajo.
					if (tempContactName.toLowerCase().startsWith(
							prefix)
							|| tempContactEmail.toLowerCase().startsWith(
									prefix)) {
						temp.add(mContacts.get(i));
						tempInfo.add(mContactsInfo.get(i));
					}
				}
				// Both lists are handed to publishResults, which sets them together on the UI
				// thread.
				result.values = new Object[] { temp, tempInfo };
				result.count = temp.size();
			}

			return result;
		}

		@Override
		protected void publishResults(final CharSequence constraint,
				final FilterResults results) {
			// Unchecked casts depend on the two-element array built in performFiltering, strings
			// first and records second.
			final Object[] lists = (Object[]) results.values;
			if (null != lists) {
				mTempContacts = (List<String>) lists[0];
				mTempContactsInfo = (List<ContactInfo>) lists[1];
				notifyDataSetChanged();
			}
		}
	}
}
