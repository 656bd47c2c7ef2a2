/*
 * Contract for the per-friend state objects. Each state gives its numeric id, its card layout and
 * view binding, a status text, and its reaction to each user action. It extends Parcelable so that
 * a state can be written to a Parcel.
 */
package model;

import android.os.Parcelable;
import android.view.View;

public interface StateFriend extends Parcelable {
    /**
     * These ids are also the JSON state values written and read by FriendTypeAdapter.
     */
    public static final int STATE_ACCEPTED  = 0;
    public static final int STATE_BLOCKED   = 1;
    public static final int STATE_ERROR     = 2;
    public static final int STATE_PENDING   = 3;
    public static final int STATE_REQUESTED = 4;

    int getStateId();
    void onBrowse(StateFriendListener listener, Friend friend);
    void onCamera(StateFriendListener listener, Friend friend);
    void onAccept(Friend friend);
    void onDecline(StateFriendListener listener, Friend friend);
    void onToggleBlock(Friend friend);
    void onDelete(StateFriendListener listener, Friend friend);
    int getLayout();
    void setView(View view, StateFriendListener listener, Friend friend);
    String getStatusDescription();

    public interface StateFriendListener {
        void startBrowse(Friend friend);
        void startCamera(Friend friend);
        void removeFriend(Friend friend);
    }
}
