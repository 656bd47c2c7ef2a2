/*
 * List adapter for friend cards that recolors each card after the card library has built its view.
 * It keeps its own typed list of CardFriend so that getItem returns that type, while the
 * superclass gets the same list through a raw cast. getView picks a color from the friend_colors
 * array by position, paints the content and header rectangles with it, and turns the header title
 * grey unless the friend's status is accepted.
 */
package fr.caltanix.pwit;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fr.caltanix.pwit.cards.CardFriend;

import it.gmariotti.cardslib.library.internal.CardArrayAdapter;

import java.util.List;

import model.StateFriend;

public class FriendCardAdapter extends CardArrayAdapter {

	List<CardFriend> cards;

	public FriendCardAdapter(Context context, List<CardFriend> cards) {
		// The raw cast is needed because the superclass takes a list of its base card type; both
		// references point to one list, so changes to it are seen by both.
		super(context, (List) cards);
		this.cards = cards;
	}

	@Override
	public CardFriend getItem(int position) {
		return cards.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);

		// Any failure while styling is swallowed, so the row still shows with the library's
		// default look.
		try {
			if (view != null) {
				CardFriend cardFriend = getItem(position);

				Resources r = getContext().getResources();
				TypedArray colors = r.obtainTypedArray(R.array.friend_colors);
				// Position modulo the array length cycles through the colors: with 5 colors,
				// position 7 gets index 2; emerald is used if that entry is not a color.
				int color = colors.getColor(position % colors.length(),
						r.getColor(R.color.emerald));

				// The TypedArray is recycled right after the one read it is needed for.
				colors.recycle();

				ImageView imRectContent = (ImageView) view
						.findViewById(R.id.im_card_rectangle_content);
				// Null checks guard against card layouts that lack these rectangles.
				if (imRectContent != null) {
					imRectContent.setBackgroundColor(color);
				}
				ImageView imRectHeader = (ImageView) view
						.findViewById(R.id.im_card_rectangle_header);
				if (imRectHeader != null) {
					imRectHeader.setBackgroundColor(color);
				}

				TextView headerTitleText = (TextView) view
						.findViewById(R.id.card_header_inner_simple_title);
				if (headerTitleText != null) {
					// Any status but accepted gets a grey title; accepted uses the card color.
					if (cardFriend.getFriend().getStatusId() != StateFriend.STATE_ACCEPTED) {
						headerTitleText
								.setTextColor(PwitApplication.getContextStatic().getResources().getColor(R.color.grey_ks));
					} else {
						headerTitleText.setTextColor(color);
					}
				}
			}
		} catch (Exception e) {
		}

		return view;
	}
}
