/*
 * Header for a friend card built on the card_header layout; after the default setup it restyles
 * the title font and shows the friend's status description.
 */
package fr.caltanix.pwit.cards;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.caltanix.pwit.R;

import it.gmariotti.cardslib.library.internal.CardHeader;

import model.Friend;

public class CustomHeaderCard extends CardHeader{
	
	private Friend friend;

	public CustomHeaderCard(Context context,Friend friend) {
		super(context, R.layout.card_header);
		this.friend = friend;
	}
	
	@Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
		super.setupInnerViewElements(parent, view);
	    if (view!=null){
	    	TextView tvTitle = (TextView) view.findViewById(R.id.card_header_inner_simple_title);
			// Each view is looked up and null-checked separately, so a layout lacking either one
			// still renders; the font is loaded from assets on every setup call.
			if (tvTitle != null) {
				Typeface custom_font = Typeface.createFromAsset(
						getContext().getAssets(), "fonts/Roboto-Medium.ttf");
				tvTitle.setTypeface(custom_font);
			}
			TextView tvFriendDescription = (TextView) view
					.findViewById(R.id.friend_description);
			if (tvFriendDescription != null) {
				tvFriendDescription.setText(friend.getStatusDescription());
			}
	    }
	}
}
