/*
 * Replacement for cardslib (not served): the list that holds the cards.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class CardListView extends ListView {

	public CardListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
