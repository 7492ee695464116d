/*
 * Shows a grid inside a ListView by grouping the caller's item adapter into rows of numColumns
 * items. The inner RowAdapter is the adapter the ListView actually holds. It builds each row as a
 * horizontal LinearLayout whose children come from the item adapter and are tagged with their
 * absolute item index. With more than one column, clicks and long clicks come from per-child
 * listeners that read that tag. The ListView-level proxies forward only in single-column mode, so
 * each click reaches the user listener once. When the item adapter is an ImgAdapter, its change
 * notifications are routed to the RowAdapter.
 */
package com.zalratec.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.shuqi.contq4.R;

public class GridView extends ListView {

	public int numColumns = 1;
	public RowAdapter rowAdapter = null;
	/**
	 * Reads the absolute item index stored on the child by RowAdapter.getView. The id passed on
	 * equals that index, because RowAdapter.getItemId returns its argument unchanged.
	 */
	public OnClickListener childClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Object position = v.getTag(R.id.view_key_tag);
			if (position != null && position instanceof Integer) {
				if (userItemClickListener != null) {
					userItemClickListener.onItemClick(GridView.this, v, (int) position,
							rowAdapter.getItemId((int) position));
				}
			}
		}
	};
	public OnLongClickListener childLongClickListener = new OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			Object position = v.getTag(R.id.view_key_tag);
			if (position != null && position instanceof Integer) {
				if (userItemLongClickListener != null) {
					return userItemLongClickListener.onItemLongClick(GridView.this, v, (int) position,
							rowAdapter.getItemId((int) position));
				}
			}
			return false;
		}
	};

	public ListAdapter itemAdapter = null;
	public OnItemClickListener userItemClickListener = null;
	/**
	 * The ListView reports row positions. They match item positions only when there is one column,
	 * so with more columns this proxy does nothing and the child listeners handle the click.
	 */
	public OnItemClickListener itemClickProxy = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (numColumns <= 1 && userItemClickListener != null) {
				userItemClickListener.onItemClick(parent, view, position, id);
			}
		}
	};
	public OnItemLongClickListener userItemLongClickListener = null;
	public OnItemLongClickListener itemLongClickProxy = new OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			if (numColumns <= 1 && userItemLongClickListener != null) {
				return userItemLongClickListener.onItemLongClick(parent, view, position, id);
			}
			return false;
		}
	};

	public GridView(Context context) {
		super(context);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public GridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public GridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Any value of 1 or less is stored as 1. The selector is made transparent, and the row adapter
	 * is notified so rows are regrouped, for example 10 items become 4 rows at 3 columns instead
	 * of 10 rows at 1 column.
	 */
	public void setNumColumns(int numColumns) {
		this.numColumns = numColumns;
		if (numColumns > 1) setItemsCanFocus(false);
		else {
			this.numColumns = 1;
			setItemsCanFocus(true);
		}
		setSelector(new ColorDrawable(0));
		if (rowAdapter != null) rowAdapter.notifyDataSetChanged();
		requestLayout();
	}

	@Override
	public void setOnItemClickListener(OnItemClickListener listener) {
		userItemClickListener = listener;
		super.setOnItemClickListener(itemClickProxy);
	}

	@Override
	public void setOnItemLongClickListener(OnItemLongClickListener listener) {
		userItemLongClickListener = listener;
		super.setOnItemLongClickListener(itemLongClickProxy);
	}

	@Override
	public void setSelection(int position) {
		// Turns an item index into the row that holds it. For example, item 7 with 3 columns
		// selects row 2.
		if (numColumns == 1) super.setSelection(position);
		else super.setSelection(position / numColumns);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		itemAdapter = adapter;
		// A single RowAdapter is created and then kept, so later calls only swap itemAdapter
		// underneath it.
		if (rowAdapter == null) {
			rowAdapter = new RowAdapter();
		}
		if (itemAdapter instanceof ImgAdapter) {
			((ImgAdapter) itemAdapter).setOnDataChangedListener(new ImgAdapter.OnDataChangedListener() {

				@Override
				public void onDataChanged() {
					rowAdapter.notifyDataSetChanged();
				}
			});
		}
		super.setAdapter(rowAdapter);
	}

	public class RowAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			int count = 0;
			if (itemAdapter != null) {
				// Rounds up so that a last row that is not full still counts. For example, 10
				// items at 3 columns gives ceil(3.33) = 4 rows. With no item adapter the count is
				// 0.
				double produce = (double) itemAdapter.getCount() / (double) numColumns;
				count = (int) Math.ceil(produce);
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public final int getRowStartPosition(int position) {
			return position * numColumns;
		}

		/**
		 * A row whose first item has an odd view type is not split into columns. The item
		 * adapter's own view for that item fills the whole row.
		 */
		public final boolean isSingleItemRow(int position) {
			int type = getItemViewType(position);
			return ((type & 1) == 1);
		}

		public final int getRowItemCount(int startPosition) {
			int allItemCount = itemAdapter.getCount();
			// Only the last row can be short. For example, with 10 items and 3 columns, the row
			// starting at item 9 holds 10 - 9 = 1 item.
			if (startPosition + numColumns <= allItemCount) {
				return numColumns;
			} else {
				return allItemCount - startPosition;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			int pos = getRowStartPosition(position);

			if (numColumns == 1 || isSingleItemRow(position)) {
				return itemAdapter.getView(pos, convertView, parent);
			}

			if (convertView == null) {
				AbsListView.LayoutParams rowParams = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
				LinearLayout row = new LinearLayout(getContext());
				row.setLayoutParams(rowParams);
				row.setOrientation(LinearLayout.HORIZONTAL);
				convertView = row;
			}

			// Each cell is the list's measured width divided evenly. For example, 720px at 3
			// columns gives 240px per cell.
			LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(getMeasuredWidth() / numColumns,
					LayoutParams.WRAP_CONTENT);

			int count = getRowItemCount(pos);
			for (int i = 0; i < count; i++) {
				View child = null;
				if (i < ((LinearLayout) convertView).getChildCount()) {
					child = ((LinearLayout) convertView).getChildAt(i);
					child.setVisibility(View.VISIBLE);
					// The return value is ignored here, so rebinding works only if the item
					// adapter updates the child it is given in place.
					itemAdapter.getView(pos + i, child, (LinearLayout) convertView);
				} else {
					child = itemAdapter.getView(pos + i, null, (LinearLayout) convertView);
					if (child != null) {
						child.setLayoutParams(childParams);
						((LinearLayout) convertView).addView(child);
					}
				}
				if (child != null) {
					child.setLayoutParams(childParams);
					child.setTag(R.id.view_key_tag, pos + i);
					child.setOnClickListener(childClickListener);
					child.setOnLongClickListener(childLongClickListener);
				}
			}

			// Cells left over from a fuller row that was recycled are hidden rather than removed,
			// so they can be reused when the row is filled again.
			for (int i = count; i < numColumns; i++) {
				if (i < ((LinearLayout) convertView).getChildCount()) {
					View child = ((LinearLayout) convertView).getChildAt(i);
					child.setVisibility(View.GONE);
				}
			}

			return convertView;
		}

		@Override
		public int getItemViewType(int position) {
			// Row types follow the first item's type, so the ListView recycles a row only into a
			// row of the same kind. Full-width items and grouped rows are never mixed up.
			return itemAdapter.getItemViewType(getRowStartPosition(position));
		}

		@Override
		public int getViewTypeCount() {
			return itemAdapter == null ? 1 : itemAdapter.getViewTypeCount();
		}
	}
}
