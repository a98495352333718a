package com.bravelin.pp.view;
// TODO skeleton
public class HorizontalScroller extends android.widget.LinearLayout {
	public HorizontalScroller(android.content.Context c, android.util.AttributeSet a) { super(c, a); }
}
