/*
 * Fallback state used when a friend's state id is missing or unrecognised. It shows a translated
 * error description and has no layout or UI. It ignores every action except delete and carries no
 * parcel data.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import fr.caltanix.pwit.AsyncUpdateFriend;
import fr.caltanix.pwit.PwitApplication;
import fr.caltanix.pwit.R;

public class StateError implements StateFriend {
    public static final Parcelable.Creator<StateError> CREATOR = new Parcelable.Creator<StateError>() {
        @Override
        public StateError createFromParcel(Parcel source) {
            return new StateError(source);
        }

        @Override
        public StateError[] newArray(int size) {
            return new StateError[size];
        }
    };

    public StateError() {};

    public StateError(Parcel in){}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    @Override
    public String getStatusDescription() {
        // The string resource is read through the application-wide context from PwitApplication,
        // since no Context is passed to this method.
        return PwitApplication.getContextStatic().getString(R.string.errorFriend);
    }

    @Override
    public int getStateId() {
        return STATE_ERROR;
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

    }

    /**
     * Delete only sends the request; unlike accepted and pending, this state makes no listener
     * call to remove the friend locally.
     */
    @Override
    public void onDelete(StateFriendListener listener, Friend friend) {
        AsyncUpdateFriend asyncUpdate = new AsyncUpdateFriend();
        asyncUpdate.execute(Integer.toString(friend.getId()), "delete");
    }

    @Override
    public int getLayout() {
        // Returns -1 instead of a layout resource id, as StateBlock does.
        return -1;
    }

    @Override
    public void setView(View view, StateFriendListener listener, Friend friend) {

    }
}
