/*
 * Stand-in for the support library's RecyclerView (not served): only what FloatingActionButton
 * links to, so that the button loads. The app itself uses no RecyclerView.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.ViewGroup;

/**
 * Abstract here, with an abstract setOnScrollListener, unlike the support library's RecyclerView,
 * which is a concrete class.
 */
public abstract class RecyclerView extends ViewGroup {

	public RecyclerView(Context context) {
		super(context);
	}

	public abstract void setOnScrollListener(OnScrollListener listener);

	public abstract static class OnScrollListener {
		public abstract void onScrolled(RecyclerView recyclerView, int dx, int dy);
	}
}
