/*
 * Supplies the expandable area of a friend card, using the Friend both to choose the layout and to
 * fill the inflated view.
 */
package fr.caltanix.pwit.cards;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import fr.caltanix.pwit.FriendListActivity;

import it.gmariotti.cardslib.library.internal.CardExpand;

import model.Friend;

public class CustomExpandCard extends CardExpand {

	private Friend friend;
	private FriendListActivity context;

	public CustomExpandCard(FriendListActivity context, Friend friend) {
		super(context);

		this.setInnerLayout(friend.getLayout());
		this.friend = friend;
		this.context = context;
	}

	@Override
	public View getInnerView(Context context, ViewGroup parent) {
		// Re-read on every inflation so the layout given to the superclass follows the friend's
		// current layout, not the one from construction.
		this.setInnerLayout(friend.getLayout());
		
		View view = super.getInnerView(context, parent);
        return view;
	}
	
	@Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
		if (view != null) {
			friend.installView(view, context);
		}
   
    }
}
