/*
 * Replacement for cardslib (not served): marks a card as expanding when it is clicked.
 */
package it.gmariotti.cardslib.library.internal;

public class ViewToClickToExpand {
	public static ViewToClickToExpand builder() {
		return new ViewToClickToExpand();
	}

	public ViewToClickToExpand highlightView(boolean highlight) {
		return this;
	}

	public ViewToClickToExpand setupCardElement(CardElementUI cardElement) {
		return this;
	}

	public enum CardElementUI {
		CARD
	}
}
