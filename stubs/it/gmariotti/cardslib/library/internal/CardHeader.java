/*
 * Replacement for cardslib (not served): a card header inflated from its inner layout, with a
 * title and an optional popup menu.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import it.gmariotti.cardslib.library.internal.base.BaseCard;

public class CardHeader {
	private final Context context;
	private final int innerLayout;
	private String title;
	private int popupMenu = 0;
	private OnClickCardHeaderPopupMenuListener popupMenuListener;
	private OnPrepareCardHeaderPopupMenuListener popupMenuPrepareListener;

	public CardHeader(Context context, int innerLayout) {
		this.context = context;
		this.innerLayout = innerLayout;
	}

	public Context getContext() {
		return context;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setPopupMenu(int menuRes, OnClickCardHeaderPopupMenuListener listener) {
		this.popupMenu = menuRes;
		this.popupMenuListener = listener;
	}

	public void setPopupMenuPrepareListener(OnPrepareCardHeaderPopupMenuListener listener) {
		this.popupMenuPrepareListener = listener;
	}

	public boolean hasPopupMenu() {
		return popupMenu != 0;
	}

	public View getInnerView(Context context, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(innerLayout, parent, false);
		setupInnerViewElements(parent, view);
		return view;
	}

	public void setupInnerViewElements(ViewGroup parent, View view) {
		int titleId = context.getResources().getIdentifier("card_header_inner_simple_title", "id",
				context.getPackageName());
		TextView titleView = (TextView) view.findViewById(titleId);
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/** Opens the popup menu of the card from the given anchor. */
	public void showPopupMenu(final BaseCard card, View anchor) {
		PopupMenu menu = new PopupMenu(context, anchor);
		menu.inflate(popupMenu);
		menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				popupMenuListener.onMenuItemClick(card, item);
				return true;
			}
		});
		if (popupMenuPrepareListener == null || popupMenuPrepareListener.onPreparePopupMenu(card, menu)) {
			menu.show();
		}
	}

	public interface OnClickCardHeaderPopupMenuListener {
		void onMenuItemClick(BaseCard card, MenuItem item);
	}

	public interface OnPrepareCardHeaderPopupMenuListener {
		boolean onPreparePopupMenu(BaseCard card, PopupMenu popupMenu);
	}
}
