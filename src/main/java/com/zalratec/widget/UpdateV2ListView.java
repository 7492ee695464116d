/*
 * A list whose footer shows a spinning icon with text and loads more data through a refresh
 * listener. Like a plain bottom-loading list, it installs itself as its own scroll listener,
 * forwards scroll events to the caller's listener, and tracks whether the footer row is on screen.
 * An automatic load when scrolling stops at the bottom only happens once autoRefresh is on.
 * setAutoAndRefresh(false) turns the footer into a tap-to-load button instead, and a tap restores
 * the loading look and switches to automatic mode. hideMoreView hides the footer, and
 * resetMoreView also clears the bottom flag.
 */
package com.zalratec.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.shuqi.contq4.R;

import app.common2.AppUtil;

public class UpdateV2ListView extends ListView implements AbsListView.OnScrollListener{
	
	public FrameLayout moreLayout;
	public ImageView loadingIcon;
	public TextView moreText;
	/**
	 * Off at the start; setAutoAndRefresh(true) or startAutoRefresh turn it on.
	 */
	public boolean autoRefresh;
	public Context context;
	
	public OnScrollListener scrollListener;
	public OnRefreshListener refreshListener;
	public Animation rotateAnim;
	public boolean atBottom;
	/**
	 * padding is the text padding while loading; iconSize is the icon's side and also the larger
	 * text padding in the tap-to-load mode.
	 */
	public int padding = AppUtil.dpToPx(10.0F);
	public int iconSize = AppUtil.dpToPx(15.0F);
	
	
	public interface OnRefreshListener{
		void onRefresh();
	}
	
	public UpdateV2ListView(Context context) {
		super(context);
		init(context);
	}
	
	public UpdateV2ListView(Context context,AttributeSet attrs) {
		super(context,attrs);
		init(context);
	}

	public final void init(Context context) {
		// The overridden setter only stores a listener, so this super call is what registers this
		// view for scroll events.
		super.setOnScrollListener(this);
		this.context=context;
		rotateAnim= AnimationUtils.loadAnimation(getContext(),R.anim.rotate);
		LinearInterpolator lir=new LinearInterpolator();
		// A linear interpolator keeps the spin at a constant speed.
		rotateAnim.setInterpolator(lir);
		loadingIcon=new ImageView(this.context);
		loadingIcon.setBackgroundResource(R.drawable.ic_pull_refresh_gray);
		moreText=new TextView(this.context);
		moreText.setText(this.context.getString(R.string.label_source_loading));
		moreText.setTextColor(ContextCompat.getColor(this.context,R.color.text_dark));
		moreText.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.micro_text_size));
		moreText.setPadding(padding,padding,padding,padding);
		LinearLayout horizontalLayout=new LinearLayout(this.context);
		horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
		horizontalLayout.setGravity(Gravity.CENTER);
		// Footer tree: a FrameLayout holding a centred horizontal row with the icon and the text.
		horizontalLayout.addView(loadingIcon,new ViewGroup.LayoutParams(iconSize,iconSize));
		horizontalLayout.addView(moreText,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		moreLayout=new FrameLayout(this.context);
		moreLayout.setVisibility(GONE);
		ViewGroup.LayoutParams lp=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		moreLayout.addView(horizontalLayout,lp);
		addFooterView(moreLayout);
	}

	public void hideMoreView(){
		moreLayout.setVisibility(GONE);
		// atBottom is kept, so the next idle state at the bottom can load again without any
		// further scrolling.
		loadingIcon.clearAnimation();
	}
	
	public void resetMoreView(){
		moreLayout.setVisibility(GONE);
		loadingIcon.clearAnimation();
		atBottom=false;
	}
	
	public FrameLayout getMoreView(){
		return moreLayout;
	}
	
	public ListAdapter getWrappedAdapter(){
		return ((HeaderViewListAdapter)super.getAdapter()).getWrappedAdapter();
	}
	
	@Override
	public void setOnScrollListener(OnScrollListener l) {
		this.scrollListener=l;
	}
	
	public void setOnRefreshListener(OnRefreshListener l){
		refreshListener=l;
	}
	
	public void onScroll(AbsListView view,int firstVisibleItem,int visibleItemCount,int totalItemCount){
		if(firstVisibleItem+visibleItemCount==totalItemCount){
			atBottom=true;
		}else{
			atBottom=false;
		}
		if(scrollListener!=null){
			scrollListener.onScroll(view,firstVisibleItem,visibleItemCount,totalItemCount);
		}
	}
	public void onScrollStateChanged(AbsListView view,int scrollState){
		// 0 is the idle scroll state; the idle event that starts a load is not forwarded to the
		// caller's listener.
		if(atBottom&&scrollState==0&&autoRefresh){
				triggerRefresh();
		}else if(scrollListener!=null){
			scrollListener.onScrollStateChanged(view,scrollState);
		}
	}
	
	public final void triggerRefresh(){
		// Without a listener the footer stays as it is and no spinner starts.
		if(refreshListener==null){
			return;
		}
		moreLayout.setVisibility(VISIBLE);
		loadingIcon.startAnimation(rotateAnim);
		refreshListener.onRefresh();
	}
	
	public void startAutoRefresh(){
		// Shows the spinner and enables bottom loading, but does not call the refresh listener
		// itself.
		autoRefresh=true;
		moreLayout.setVisibility(VISIBLE);
		loadingIcon.startAnimation(rotateAnim);
	}
	
	public void setAutoAndRefresh(boolean refresh){
		if(refresh){
			autoRefresh=true;
			triggerRefresh();
		}else{
			// This branch leaves autoRefresh as it was and turns the footer into a tap-to-load
			// button with larger text and padding.
			moreLayout.setVisibility(VISIBLE);
			loadingIcon.setVisibility(GONE);
			moreText.setText(context.getString(R.string.label_source_load_more));
			moreText.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.small_text_size));
			moreText.setPadding(iconSize,iconSize,iconSize,iconSize);
			moreLayout.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					loadingIcon.setVisibility(View.VISIBLE);
					moreText.setText(context.getString(R.string.label_source_loading));
					moreText.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.micro_text_size));
					moreText.setPadding(padding,padding,padding,padding);
					// Clearing the listener first makes further taps do nothing;
					// setAutoAndRefresh(true) then enables automatic loading and calls the refresh
					// listener.
					moreLayout.setOnClickListener(null);
					setAutoAndRefresh(true);
				}
			});
		}
	}
}
