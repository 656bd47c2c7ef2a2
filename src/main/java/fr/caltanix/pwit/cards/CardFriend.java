/*
 * Renders one friend as a card: a header titled with the username, carrying a block/unblock and
 * delete popup menu, plus an optional expandable section. The menu handlers pass the chosen action
 * to the Friend together with the owning FriendListActivity. The prepare listener relabels the
 * first menu item from the friend's status each time the menu opens.
 */
package fr.caltanix.pwit.cards;

import android.view.MenuItem;
import android.widget.PopupMenu;

import fr.caltanix.pwit.FriendListActivity;
import fr.caltanix.pwit.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.internal.ViewToClickToExpand;
import it.gmariotti.cardslib.library.internal.base.BaseCard;

import model.Friend;
import model.StateFriend;

public class CardFriend extends Card{

	private Friend friend;
	private boolean withExpand = true;
	private FriendListActivity friendListActivity;
	
	/**
	 * withExpand must be stored before init runs, because init reads it to decide whether to add
	 * the expand section.
	 */
	public CardFriend(FriendListActivity context,Friend friend, boolean withExpand){
		super(context);

		this.friend = friend;
        this.friendListActivity = context;
        this.withExpand = withExpand;
		init();
	}
	
	private void init(){
		//Create a CardHeader
		CustomHeaderCard header = new CustomHeaderCard(getContext(),friend);
		//Configure the header
 		header.setTitle(friend.getUsername());
        header.setPopupMenu(R.menu.friend_menu, new CardHeader.OnClickCardHeaderPopupMenuListener() {
            @Override
            public void onMenuItemClick(BaseCard card, MenuItem item) {
            	// The listener is given the card the menu belongs to, so the friend is taken from
            	// that card rather than from this instance's field.
            	CardFriend cardFriend = (CardFriend)card;
                switch (item.getItemId()) {
                    case R.id.action_settings_block:
                    	//Toggle block status
                    	cardFriend.getFriend().onToggleBlock();
                        break;
                    case R.id.action_settings_delete:
                    	//Delete friend
                    	cardFriend.getFriend().onDelete(friendListActivity);
                        break;
                }
            }
        });
        header.setPopupMenuPrepareListener(new CardHeader.OnPrepareCardHeaderPopupMenuListener() {
			
			@Override
			public boolean onPreparePopupMenu(BaseCard card, PopupMenu popupMenu) {
				//If the friend is blocked
				if (friend.getStatusId() == StateFriend.STATE_BLOCKED){
					//We will display unblock text
					popupMenu.getMenu().getItem(0).setTitle(friendListActivity.getString(R.string.action_unblock_friend));
				}	
				else{
					//We will display block text
					popupMenu.getMenu().getItem(0).setTitle(friendListActivity.getString(R.string.action_block_friend));
				}
				return true;
			}
		});
        
		//Add Header to card
		addCardHeader(header);
		
		if (withExpand){
			//Create Expand Card
			CustomExpandCard expand = new CustomExpandCard(friendListActivity,friend);
			//Add ExpandCard
			addCardExpand(expand);
	
			//Set the view to expand/react the card
			ViewToClickToExpand viewToClickToExpand =
					ViewToClickToExpand.builder()
					            .highlightView(false)
				                .setupCardElement(ViewToClickToExpand.CardElementUI.CARD);
		
			setViewToClickToExpand(viewToClickToExpand);
		}
	}

	public Friend getFriend(){
		return friend;
	}
	
	/**
	 * A Friend argument matches when its id equals this card's friend's id; a CardFriend matches
	 * on the ids from Card; anything else, including null, gives false.
	 */
	public boolean equals(Object object){
		boolean ret = false;
		if (object instanceof Friend){
			Friend friend = (Friend)object;
			if (this.getFriend().getId() == friend.getId()){
				ret = true;
			}
			else{
				ret = false;
			}
		}
		else if (object instanceof CardFriend){
			CardFriend card =  (CardFriend)object;
			if (this.getId() == card.getId()){
				ret = true;
			}
			else{
				ret = false;
			}
		}
		return ret;
	}
}
