/*
 * Pending-friend state whose card offers only a cancel button. Clicking it runs the same delete
 * path as onDelete: it sends a delete request and asks the listener to remove the friend. Blocking
 * remembers pending as the state to restore. The state has no fields, so parceling stores nothing.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.beardedhen.androidbootstrap.BootstrapButton;

import fr.caltanix.pwit.AsyncUpdateFriend;
import fr.caltanix.pwit.PwitApplication;
import fr.caltanix.pwit.R;

public class StatePending implements StateFriend {
    public static final Parcelable.Creator<StatePending> CREATOR = new Parcelable.Creator<StatePending>() {
        @Override
        public StatePending createFromParcel(Parcel source) {
            return new StatePending(source);
        }

        @Override
        public StatePending[] newArray(int size) {
            return new StatePending[size];
        }
    };

    public StatePending() {
    }

    public StatePending(Parcel in) {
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
        // The status text comes from a string resource via the static application context.
        return PwitApplication.getContextStatic().getString(R.string.pendingFriend);
    }

    @Override
    public int getStateId() {
        return STATE_PENDING;
    }

    /**
     * Browse, camera, accept and decline are no-ops while pending.
     */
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
        asyncUpdate.execute(Integer.toString(friend.getId()), "block");

        // StateBlock keeps this instance, so unblocking returns the friend to pending.
        friend.setState(new StateBlock(this));
    }

    @Override
    public void onDelete(StateFriendListener listener, Friend friend) {

    //Sends state to API
        AsyncUpdateFriend asyncUpdate = new AsyncUpdateFriend();
        asyncUpdate.execute(Integer.toString(friend.getId()), "delete");

        listener.removeFriend(friend);
    }

    @Override
    public int getLayout() {
        return R.layout.card_layout_expend_pending;
    }

    @Override
    public void setView(final View view, final StateFriendListener listener, final Friend friend) {
        // The button may be missing from the inflated view, hence the null check before the click
        // is wired.
        BootstrapButton button_cancel = (BootstrapButton) view.findViewById(R.id.button_cancel_friendship);

        if (button_cancel != null) {
            button_cancel.setOnClickListener(new View.OnClickListener() {
                // The friend is copied into a field of the click listener object; the click uses
                // that field, which refers to the same Friend.
                Friend friendClick = friend;

                @Override
                public void onClick(View v) {
                    onDelete(listener, friendClick);
                }
            });
        }
    }
}
