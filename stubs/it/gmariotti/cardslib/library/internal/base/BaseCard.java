/*
 * Replacement for cardslib (not served): the base of a card, its context and unique id.
 */
package it.gmariotti.cardslib.library.internal.base;

import android.content.Context;

public abstract class BaseCard {
	private static int lastId = 0;

	private final Context context;
	private final String id;

	public BaseCard(Context context) {
		this.context = context;
		this.id = String.valueOf(++lastId);
	}

	public Context getContext() {
		return context;
	}

	public String getId() {
		return id;
	}
}
