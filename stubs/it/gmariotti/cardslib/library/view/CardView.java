/*
 * Replacement for cardslib (not served): draws a card, its header (with a button opening the
 * popup menu) above its expand area, and passes clicks to the card.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

public class CardView extends LinearLayout {
	private View expandView;

	public CardView(Context context) {
		this(context, null);
	}

	public CardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setForceReplaceInnerLayout(boolean forceReplace) {
	}

	/** Binds the card to this view again, its header and expand area built anew. */
	public void refreshCard(final Card card) {
		removeAllViews();
		card.setCardView(this);
		final CardHeader header = card.getCardHeader();
		if (header != null) {
			LinearLayout headerRow = new LinearLayout(getContext());
			headerRow.addView(header.getInnerView(getContext(), headerRow),
					new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			if (header.hasPopupMenu()) {
				Button menuButton = new Button(getContext());
				menuButton.setText("Menu");
				menuButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						header.showPopupMenu(card, v);
					}
				});
				headerRow.addView(menuButton);
			}
			addView(headerRow);
		}
		expandView = card.getCardExpand() == null ? null
				: card.getCardExpand().getInnerView(getContext(), this);
		if (expandView != null) {
			addView(expandView);
		}
		showExpand(card.isExpanded());
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				card.onClick(v);
			}
		});
	}

	public void showExpand(boolean expanded) {
		if (expandView != null) {
			expandView.setVisibility(expanded ? VISIBLE : GONE);
		}
	}
}
