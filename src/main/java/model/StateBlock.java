/*
 * Blocked-friend state that keeps the state the friend had before blocking. Toggling block again
 * sends an unblock request and restores that remembered state. It has no card layout and no UI.
 * Its only parceled data is that previous state, written as a nested Parcelable.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import fr.caltanix.pwit.AsyncUpdateFriend;
import fr.caltanix.pwit.PwitApplication;
import fr.caltanix.pwit.R;

public class StateBlock implements StateFriend {
    public static final Parcelable.Creator<StateBlock> CREATOR = new Parcelable.Creator<StateBlock>() {
        @Override
        public StateBlock createFromParcel(Parcel source) {
            return new StateBlock(source);
        }

        @Override
        public StateBlock[] newArray(int size) {
            return new StateBlock[size];
        }
    };

    /**
     * Set from the constructor or the parcel and may be null; when it is null, unblocking leaves
     * the friend in this state.
     */
    StateFriend previousStateBeforeBlock;

    public StateBlock(StateFriend fromState) {
        this.previousStateBeforeBlock = fromState;
    }

    public StateBlock(Parcel in) {
        // readParcelable needs a class loader to instantiate the concrete nested state class that
        // writeParcelable recorded.
        previousStateBeforeBlock = in.readParcelable(StateFriend.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(previousStateBeforeBlock, flags);
    }

    @Override
    public String getStatusDescription() {
        return PwitApplication.getContextStatic().getString(R.string.blockedFriend);
    }

    @Override
    public int getStateId() {
        return STATE_BLOCKED;
    }

    @Override
    public void onBrowse(StateFriendListener listener, Friend friend) {

    }

    @Override
    public void onCamera(StateFriendListener listener, Friend friend) {

    }

    @Override
    public void onAccept(Friend friend) {

    }

    @Override
    public void onDecline(StateFriendListener listener, Friend friend) {

    }

    @Override
    public void onToggleBlock(Friend friend) {
        //Sends state to API
        AsyncUpdateFriend asyncUpdate = new AsyncUpdateFriend();
        asyncUpdate.execute(Integer.toString(friend.getId()), "unblock");

        // Without a remembered state, the local state stays blocked even though unblock was sent.
        if (previousStateBeforeBlock != null) {
            friend.setState(previousStateBeforeBlock);
        }
    }

    @Override
    public void onDelete(StateFriendListener listener, Friend friend) {
        //Sends state to API
        AsyncUpdateFriend asyncUpdate = new AsyncUpdateFriend();
        asyncUpdate.execute(Integer.toString(friend.getId()), "delete");
    }

    @Override
    public int getLayout() {
        // Returns -1 rather than a layout resource id, and setView below is empty to match.
        return -1;
    }

    @Override
    public void setView(View view, StateFriendListener listener, Friend friend) {

    }
}
