/*
 * Replacement for cardslib (not served): a card with a header, an expand area that a click on
 * the card opens and closes, and a click listener.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;

import it.gmariotti.cardslib.library.internal.base.BaseCard;
import it.gmariotti.cardslib.library.view.CardView;

public class Card extends BaseCard {
	private CardHeader cardHeader;
	private CardExpand cardExpand;
	private ViewToClickToExpand viewToClickToExpand;
	private OnCardClickListener onClickListener;
	private OnExpandAnimatorStartListener onExpandAnimatorStartListener;
	private boolean expanded = false;
	private CardView cardView;

	public Card(Context context) {
		super(context);
	}

	public void addCardHeader(CardHeader cardHeader) {
		this.cardHeader = cardHeader;
	}

	public CardHeader getCardHeader() {
		return cardHeader;
	}

	public void addCardExpand(CardExpand cardExpand) {
		this.cardExpand = cardExpand;
	}

	public CardExpand getCardExpand() {
		return cardExpand;
	}

	public void setViewToClickToExpand(ViewToClickToExpand viewToClickToExpand) {
		this.viewToClickToExpand = viewToClickToExpand;
	}

	public void setOnClickListener(OnCardClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	public void setOnExpandAnimatorStartListener(OnExpandAnimatorStartListener listener) {
		this.onExpandAnimatorStartListener = listener;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public void doCollapse() {
		expanded = false;
		if (cardView != null) {
			cardView.showExpand(false);
		}
	}

	public View getCardView() {
		return cardView;
	}

	public void setCardView(CardView cardView) {
		this.cardView = cardView;
	}

	/** Called by the CardView when the card is clicked. */
	public void onClick(View view) {
		if (onClickListener != null) {
			onClickListener.onClick(this, view);
		}
		if (viewToClickToExpand != null && cardExpand != null) {
			expanded = !expanded;
			if (expanded && onExpandAnimatorStartListener != null) {
				onExpandAnimatorStartListener.onExpandStart(this);
			}
			cardView.showExpand(expanded);
		}
	}

	public interface OnCardClickListener {
		void onClick(Card card, View view);
	}

	public interface OnExpandAnimatorStartListener {
		void onExpandStart(Card card);
	}
}
