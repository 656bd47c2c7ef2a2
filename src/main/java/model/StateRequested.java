/*
 * Requested-friend state whose card offers accept and decline buttons. Accept and decline go
 * through AsyncFriendAcceptation with the words accept or refuse, while block uses
 * AsyncUpdateFriend. Accept switches the friend to StateAccepted, decline asks the listener to
 * remove it, and block wraps this state in StateBlock. Delete is routed through decline, so both
 * take the same refuse path.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.beardedhen.androidbootstrap.BootstrapButton;

import fr.caltanix.pwit.AsyncFriendAcceptation;
import fr.caltanix.pwit.AsyncUpdateFriend;
import fr.caltanix.pwit.PwitApplication;
import fr.caltanix.pwit.R;

public class StateRequested implements StateFriend {
    public static final Parcelable.Creator<StateRequested> CREATOR = new Parcelable.Creator<StateRequested>() {
        @Override
        public StateRequested createFromParcel(Parcel source) {
            return new StateRequested(source);
        }

        @Override
        public StateRequested[] newArray(int size) {
            return new StateRequested[size];
        }
    };

    public StateRequested() {
    }

    public StateRequested(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public String getStatusDescription() {
        return PwitApplication.getContextStatic().getString(R.string.requestedFriend);
    }

    @Override
    public int getStateId() {
        return STATE_REQUESTED;
    }

    @Override
    public void onBrowse(StateFriendListener listener, Friend friend) {

    }

    @Override
    public void onCamera(StateFriendListener listener, Friend friend) {

    }

    /**
     * The local state changes to StateAccepted in the same call that starts the request, without
     * any check of its result.
     */
    @Override
    public void onAccept(Friend friend) {

        //Sends state to API
        AsyncFriendAcceptation asyncAccept = new AsyncFriendAcceptation();
        asyncAccept.execute(Integer.toString(friend.getId()), "accept");

        friend.setState(new StateAccepted());
    }

    @Override
    public void onDecline(StateFriendListener listener, Friend friend) {

        //Sends state to API
        AsyncFriendAcceptation asyncAccept = new AsyncFriendAcceptation();
        asyncAccept.execute(Integer.toString(friend.getId()), "refuse");

        // Decline takes the listener, unlike accept, because it removes the friend through the
        // listener instead of setting a new state.
        listener.removeFriend(friend);
    }

    @Override
    public void onToggleBlock(Friend friend) {

        //Sends state to API
        AsyncUpdateFriend asyncUpdate = new AsyncUpdateFriend();
        asyncUpdate.execute(Integer.toString(friend.getId()), "block");

        // Passing this lets unblocking restore the requested state, along with its accept and
        // decline buttons.
        friend.setState(new StateBlock(this));
    }

    @Override
    public void onDelete(StateFriendListener listener, Friend friend) {
        // Deleting a requested friend sends refuse rather than delete.
        onDecline(listener, friend);
    }

    @Override
    public int getLayout() {
        return R.layout.card_layout_expend_requested;
    }

    @Override
    public void setView(final View view, final StateFriendListener listener, final Friend friend) {
        // Both button lookups can return null when the layout lacks them, so each listener is
        // attached only if its button exists.
        BootstrapButton button_accept = (BootstrapButton) view.findViewById(R.id.button_accept_friendship);
        BootstrapButton button_decline = (BootstrapButton) view.findViewById(R.id.button_decline_friendship);

        if (button_accept != null) {
            button_accept.setOnClickListener(new View.OnClickListener() {
                Friend friendClick = friend;

                @Override
                public void onClick(View v) {
                    onAccept(friendClick);
                }
            });
        }

        if (button_decline != null) {
            button_decline.setOnClickListener(new View.OnClickListener() {
                Friend friendClick = friend;

                @Override
                public void onClick(View v) {
                    onDecline(listener, friendClick);
                    listener.removeFriend(friendClick);
                }
            });
        }
    }
}
