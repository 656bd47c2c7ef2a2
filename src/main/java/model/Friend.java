package model;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import fr.caltanix.pwit.cards.CardFriend;

/**
 * A friend of the logged-in user. What it does and how its card looks depend on its state;
 * observers are told each time the state changes.
 */
public class Friend extends User implements Parcelable {
	public static final Parcelable.Creator<Friend> CREATOR = new Parcelable.Creator<Friend>() {
		@Override
		public Friend createFromParcel(Parcel source) {
			return new Friend(source);
		}

		@Override
		public Friend[] newArray(int size) {
			return new Friend[size];
		}
	};

	private StateFriend state = new StateError();

	public Friend() {
	}

	public Friend(Parcel in) {
		setId(in.readInt());
		setUsername(in.readString());
		setFirstname(in.readString());
		setLastname(in.readString());
		setMail(in.readString());
		state = in.readParcelable(StateFriend.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(getId());
		dest.writeString(getUsername());
		dest.writeString(getFirstname());
		dest.writeString(getLastname());
		dest.writeString(getMail());
		dest.writeParcelable(state, flags);
	}

	public void setState(StateFriend state) {
		this.state = state;
		setChanged();
		notifyObservers();
	}

	public int getStatusId() {
		return state.getStateId();
	}

	/** The state a blocked friend goes back to when unblocked; null when not blocked. */
	public StateFriend getPreviousState() {
		return state instanceof StateBlock ? ((StateBlock) state).previousStateBeforeBlock : null;
	}

	public int getLayout() {
		return state.getLayout();
	}

	public void installView(View view, StateFriend.StateFriendListener listener) {
		state.setView(view, listener, this);
	}

	public String getStatusDescription() {
		return state.getStatusDescription();
	}

	public void onToggleBlock() {
		state.onToggleBlock(this);
	}

	public void onDelete(StateFriend.StateFriendListener listener) {
		state.onDelete(listener, this);
	}

	public void onDecline(StateFriend.StateFriendListener listener) {
		state.onDecline(listener, this);
	}

	/** A friend is the same as a friend, or the card of a friend, with the same id. */
	@Override
	public boolean equals(Object object) {
		if (object instanceof CardFriend) {
			object = ((CardFriend) object).getFriend();
		}
		return object instanceof Friend && ((Friend) object).getId() == getId();
	}

	@Override
	public int hashCode() {
		return getId();
	}
}
