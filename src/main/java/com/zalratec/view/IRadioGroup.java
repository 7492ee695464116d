/*
 * Keeps one RadioButton checked among buttons placed anywhere inside this LinearLayout, nested
 * layouts included, and reports the checked id through OnRadioCheckedListener. addView records
 * which added button is checked before the child is attached. The ChildChangeListener installed by
 * init then wires each button to CheckedListener and clickListener, and onFinishInflate reapplies
 * the recorded choice once inflation is done. All paths share checkedId and the checking flag: the
 * group's own setChecked calls run with checking set so CheckedListener ignores them, and
 * setCheckedId(int) stores the id and notifies.
 */
package com.zalratec.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.util.ArrayList;

public class IRadioGroup extends LinearLayout {
	public ArrayList<RadioButton> radioButtons;
	/**
	 * -1 means no button is checked.
	 */
	public int checkedId = -1;
	/**
	 * Set while the group changes buttons itself; CheckedListener returns at once, so unchecking
	 * the old button cannot re-enter it.
	 */
	public boolean checking = false;
	public OnRadioCheckedListener onCheckedListener;
	public CompoundButton.OnCheckedChangeListener checkedListener;

	public ChildChangeListener hierarchyListener;

	public IRadioGroup(Context context) {
		super(context);
		setOrientation(VERTICAL);
		init();
	}

	public IRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * 向IRadioGroup里添加一个子View时，会遍历该View下的所有子View中的RadioButton，找到其中被选中的RadioButton，
	 * 并对其IRadioGroup对象和该RadioButton设置其此时的选中状态
	 */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		// Runs before super.addView, so the checked state is recorded before onChildViewAdded
		// wires listeners. A button with no id gets its hashCode as id so findViewById and
		// checkedId can refer to it.
		if (child instanceof RadioButton) {
			final RadioButton button = (RadioButton) child;
			if (button.getId() == View.NO_ID) {
				button.setId(button.hashCode());
			}
			radioButtons.add(button);
			if (button.isChecked()) {
				checking = true;

				// The previously recorded button is unchecked so the added one wins; e.g. with
				// attached button 7 recorded, adding checked button 9 unchecks 7 and stores 9.
				if (checkedId != -1) {
					setButtonCheckedById(checkedId, false);
				}

				checking = false;
				setCheckedId(button.getId());
			}

		} else if (child instanceof ViewGroup) {
			setCheckedView((ViewGroup) child);
		}
		super.addView(child, index, params);
	}

	@Override
	public LinearLayout.LayoutParams generateDefaultLayoutParams() {
		// LayoutParams resolves to the nested IRadioGroup.LayoutParams, so default children wrap
		// content both ways.
		return new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
	}
	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new IRadioGroup.LayoutParams(getContext(), attrs);
	}
	@Override
	public boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	/**
	 * 返回IRadioGroup对象理所当前选中RadioButton的ID
	 */
	public int getCheckedRadioButtonId() {
		return checkedId;
	}

	/**
	 * 返回该组RadioButton的个数
	 */
	public int getRadioButtonCount() {
		return radioButtons.size();
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();

		if (checkedId != -1) {
			// Now that every child is attached, findViewById can reach the recorded button; it is
			// set checked under the guard and listeners are notified again.
			checking = true;
			setButtonCheckedById(checkedId, true);
			checking = false;
			setCheckedId(checkedId);
		}
	}

	public void setOnCheckedChangeListener(OnRadioCheckedListener listener) {
		onCheckedListener = listener;
	}

	/**
	 * 外部设置的监听器由内部的层级监听器转发
	 */
	@Override
	public void setOnHierarchyChangeListener(OnHierarchyChangeListener listener) {
		// The internal ChildChangeListener stays installed; the given listener gets each call
		// after the group's own handling, and null stops the forwarding.
		hierarchyListener.wrappedListener = listener;
	}

	/**
	 * 定义RadioButton点击后的监听响应
	 */
	public class CheckedListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (checking) {
				return;
			}

			checking = true;

			/**
			 * checkid为每次点击的RadioButton前选择的RadioButton，先将其反选
			 */
			if (checkedId != -1) {
				setButtonCheckedById(checkedId, false);
			}

			checking = false;

			// isChecked is not read: any reported change from a wired button is taken as that
			// button becoming checked.
			int id = buttonView.getId();

			setCheckedId(id);
		}
	}

	/**
	 * 定义RadioButton的点击事件监听响应
	 * 在该类中实现了相同选中时点击的相应逻辑
	 */
	public boolean sameCheckedEnable = false;
	public  void setSameCheckedEnable(boolean sch) {
		sameCheckedEnable = sch;
	}
	/**
	 * A checked RadioButton reports no change when tapped again, so with sameCheckedEnable this
	 * re-sends its id through setCheckedId; other taps are left to CheckedListener.
	 */
	public OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			/**
			 * 已选中的RadioButton再次被点击时，重新通知选中
			 */
			if (sameCheckedEnable) {
				if (v instanceof RadioButton && id == checkedId) {
						setCheckedId(id);
				}
			}

		}
	};

	public static class LayoutParams extends LinearLayout.LayoutParams {
		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}
		public LayoutParams(int w, int h) {
			super(w, h);
		}
		@Override
		public void setBaseAttributes(TypedArray a,
                int widthAttr, int heightAttr) {

			// Missing layout_width or layout_height fall back to WRAP_CONTENT instead of being
			// required.
			if (a.hasValue(widthAttr)) {
				width = a.getLayoutDimension(widthAttr, "layout_width");
			} else {
				width = WRAP_CONTENT;
			}

			if (a.hasValue(heightAttr)) {
				height = a.getLayoutDimension(heightAttr, "layout_height");
			} else {
				height = WRAP_CONTENT;
			}
		}
	}


	public class ChildChangeListener implements
			ViewGroup.OnHierarchyChangeListener {
		public ViewGroup.OnHierarchyChangeListener wrappedListener;


		@Override
		public void onChildViewAdded(View parent, View child) {
			if (parent == IRadioGroup.this && child instanceof RadioButton) {
				// generates an id if it's missing
				if (child.getId() == View.NO_ID) {
					child.setId(child.hashCode());
				}
				((RadioButton) child)
						.setOnCheckedChangeListener(checkedListener);

				child.setOnClickListener(clickListener);
			} else if (parent == IRadioGroup.this && child instanceof ViewGroup){
				setCheckedId((ViewGroup) child);
			}

			if (wrappedListener != null) {
				wrappedListener.onChildViewAdded(parent, child);
			}
		}

		@Override
		public void onChildViewRemoved(View parent, View child) {
			// For a removed ViewGroup only the one button returned by findCheckedButton loses its
			// change listener.
			if (parent == IRadioGroup.this && child instanceof RadioButton) {
				((RadioButton) child)
				.setOnCheckedChangeListener(null);
			} else if (parent == IRadioGroup.this && child instanceof ViewGroup){
				RadioButton button = findCheckedButton((ViewGroup) child);
				if (button != null) {
					button.setOnCheckedChangeListener(null);
				}
			}


			if (wrappedListener != null) {
				wrappedListener.onChildViewRemoved(parent, child);
			}
		}
	}

	/**
	 * 为View下所有的RadioButton补齐ID，并设置点击事件和选中状态改变事件的监听器
	 */
	private void setCheckedId(ViewGroup root) {
		// Unlike setCheckedId(int) this records nothing: it fills missing ids and attaches both
		// listeners at every depth.
		int count = root.getChildCount();
		for (int i = 0; i < count; i++) {
			if (root.getChildAt(i) instanceof RadioButton) {
				final RadioButton button = (RadioButton) root.getChildAt(i);
				if (button.getId() == View.NO_ID) {
					button.setId(button.hashCode());
				}
				button.setOnCheckedChangeListener(checkedListener);

				button.setOnClickListener(clickListener);
			} else if (root.getChildAt(i) instanceof ViewGroup) {
				setCheckedId((ViewGroup) root.getChildAt(i));
			}
		}
	}

	/**
	 * 返回在该ViewGroup下找到的RadioButton，未找到时返回null
	 */
	public RadioButton findCheckedButton(ViewGroup root) {
		// A direct RadioButton overwrites the result, and a nested ViewGroup's non-null result
		// returns at once; e.g. [a, b] gives b, [group{c}, d] gives c, and [a, emptyGroup] gives
		// null because the empty group's null replaces a.
		int count = root.getChildCount();
		RadioButton tmp = null;
		for (int i = 0; i < count; i++) {
			if (root.getChildAt(i) instanceof RadioButton) {
				tmp = (RadioButton) root.getChildAt(i);
			} else if (root.getChildAt(i) instanceof ViewGroup) {
				tmp = findCheckedButton((ViewGroup) root.getChildAt(i));
				if (tmp != null)
					return tmp;
			}
		}
		return tmp;
	}
	/**
	 * 收集View下所有的RadioButton，并记录其中被选中的RadioButton
	 */
	private void setCheckedView(ViewGroup v) {
		// Same bookkeeping as addView for every nested button; if several are checked, checkedId
		// ends at the last one visited.
		int count = v.getChildCount();
		for (int i = 0; i < count; i++) {
			if (v.getChildAt(i) instanceof RadioButton) {
				final RadioButton button = (RadioButton) v.getChildAt(i);
				if (button.getId() == View.NO_ID) {
					button.setId(button.hashCode());
				}
				radioButtons.add(button);
				if (button.isChecked()) {
					checking = true;

					if (checkedId != -1) {
						setButtonCheckedById(checkedId, false);
					}

					checking = false;
					setCheckedId(button.getId());
				}
			} else if (v.getChildAt(i) instanceof ViewGroup) {
				setCheckedView((ViewGroup) v.getChildAt(i));
			}
		}
	}
	public final void init() {
		checkedListener = new CheckedListener();
		hierarchyListener = new ChildChangeListener();
		// Installed through super so the overridden setter cannot replace it.
		super.setOnHierarchyChangeListener(hierarchyListener);
		// creat the radiobuttonlist in the radiogroup
		radioButtons = new ArrayList<RadioButton>();
	}

	private void setCheckedId(int id) {
		// Listeners are notified even when the id is unchanged.
		checkedId = id;
		if (onCheckedListener != null) {
			onCheckedListener.onCheckedChanged2(this, checkedId);
		}
	}

	public void check(int id) {

		// Checking the current id does nothing; check(-1) with 5 checked unchecks 5, stores -1 and
		// notifies.
		if (id != -1 && (id == checkedId)) {
			return;
		}

		checking = true;
		if (checkedId != -1) {
			setButtonCheckedById(checkedId, false);
		}

		if (id != -1) {
			setButtonCheckedById(id, true);
		}
		checking = false;

		setCheckedId(id);
	}

	public final void setButtonCheckedById(int id, boolean checked) {
		// Ids that match nothing, or a view that is not a RadioButton, are ignored.
		View rb = findViewById(id);
		if (rb != null && (rb instanceof RadioButton)) {
			((RadioButton) rb).setChecked(checked);
		}
	}

	public interface OnRadioCheckedListener {
		public void onCheckedChanged2(IRadioGroup group, int checkedId);
	}
}
