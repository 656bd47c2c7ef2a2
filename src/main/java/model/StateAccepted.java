/*
 * Accepted-friend behaviour in the friend state machine. It shows the expanded card with browse
 * and camera buttons and forwards those clicks to the listener. Block and delete send a request
 * through AsyncUpdateFriend and then change the local state. It holds no fields, so parceling
 * writes and reads nothing.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.beardedhen.androidbootstrap.BootstrapButton;

import fr.caltanix.pwit.AsyncUpdateFriend;
import fr.caltanix.pwit.R;

public class StateAccepted implements StateFriend {
    /**
     * Required by Parcelable; since the state carries no data, each created instance is just a
     * fresh StateAccepted.
     */
    public static final Parcelable.Creator<StateAccepted> CREATOR = new Parcelable.Creator<StateAccepted>() {
        @Override
        public StateAccepted createFromParcel(Parcel source) {
            return new StateAccepted(source);
        }

        @Override
        public StateAccepted[] newArray(int size) {
            return new StateAccepted[size];
        }
    };

    public StateAccepted() {
    }

    public StateAccepted(Parcel in) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {}

    @Override
    public int getLayout() {
        return R.layout.card_layout_expend;
    }

    @Override
    public void setView(View view, final StateFriendListener listener, final Friend friend) {
        // Either button may be absent from the inflated layout, so each one is checked for null
        // before a click listener is attached.
        BootstrapButton button_brows = (BootstrapButton) view.findViewById(R.id.button_browse);
        BootstrapButton button_camera = (BootstrapButton) view.findViewById(R.id.button_camera);

        if (button_brows != null) {
            button_brows.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBrowse(listener, friend);
                }
            });
        }

        if (button_camera != null) {
            button_camera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCamera(listener, friend);
                }
            });
        }
    }

    @Override
    public String getStatusDescription() {
        return "";
    }

    @Override
    public int getStateId() {
        return StateFriend.STATE_ACCEPTED;
    }

    @Override
    public void onBrowse(StateFriendListener listener, Friend friend) {
        // Of all the states, only accepted forwards browse and camera actions to the listener; the
        // others leave these methods empty.
        listener.startBrowse(friend);
    }

    @Override
    public void onCamera(StateFriendListener listener, Friend friend) {
        listener.startCamera(friend);
    }

    /**
     * Accept and decline do not apply to an already accepted friend, so both are no-ops.
     */
    @Override
    public void onAccept(Friend friend) {}

    @Override
    public void onDecline(StateFriendListener listener, Friend friend) {}

    @Override
    public void onToggleBlock(Friend friend) {
        //Sends state to API
        AsyncUpdateFriend asyncUpdate = new AsyncUpdateFriend();
        asyncUpdate.execute(Integer.toString(friend.getId()), "block");

        // Passing this makes the blocked state remember accepted, so unblocking later restores it.
        friend.setState(new StateBlock(this));
    }

    @Override
    public void onDelete(StateFriendListener listener, Friend friend) {
        //Sends state to API
        AsyncUpdateFriend asyncUpdate = new AsyncUpdateFriend();
        asyncUpdate.execute(Integer.toString(friend.getId()), "delete");

        // The listener is asked to drop the friend in the same call that starts the delete
        // request.
        listener.removeFriend(friend);
    }
}
