package com.bravelin.pp.view;
// TODO skeleton
public class WheelView extends android.view.View {
	public WheelView(android.content.Context c, android.util.AttributeSet a) { super(c, a); }
	public interface OnWheelScrollListener { void onScrollingStarted(WheelView w); void onScrollingFinished(WheelView w); }
	public interface OnWheelClickedListener { void onItemClicked(WheelView w, int i); }
	public void setViewAdapter(com.bravelin.pp.adapter.PopIndustryAdapter a) {}
	public void setCurrentItem(int i) {}
	public void addScrollingListener(OnWheelScrollListener l) {}
	public void addClickingListener(OnWheelClickedListener l) {}
}
