/*
 * Replacement for cardslib (not served): the expand area of a card, inflated from its inner
 * layout (none when the layout is not a resource).
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class CardExpand {
	private int innerLayout = 0;

	public CardExpand(Context context) {
	}

	public void setInnerLayout(int innerLayout) {
		this.innerLayout = innerLayout;
	}

	public View getInnerView(Context context, ViewGroup parent) {
		if (innerLayout <= 0) {
			return null;
		}
		View view = LayoutInflater.from(context).inflate(innerLayout, parent, false);
		setupInnerViewElements(parent, view);
		return view;
	}

	public void setupInnerViewElements(ViewGroup parent, View view) {
	}
}
