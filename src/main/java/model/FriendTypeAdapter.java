/*
 * Converts a Friend to and from a JSON object for Gson. It stores the id, the username and the
 * numeric state id, plus the id of the pre-block state when there is one. Reading gathers the
 * fields in any order, then builds a concrete StateFriend object from the numeric ids. The state
 * ids that write emits must therefore match the StateFriend constants that read switches on.
 */
package model;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class FriendTypeAdapter extends TypeAdapter<Friend> {
    private static final String KEY_ID = "id";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_STATE = "state";
    private static final String KEY_PREVIOUS_STATE = "previousState";

    @Override
    public Friend read(JsonReader in) throws IOException {
        Friend friend = new Friend();
        // Both ids start at -1, which matches no state constant, so a missing key ends in the
        // default branch below.
        int stateId = -1;
        int previousStateId = -1;

        in.beginObject();
        while (in.hasNext()) {
            // The value of an unknown key is skipped.
            String key = in.nextName();
            if (key.equals(KEY_ID)) {
                friend.setId(in.nextInt());
            } else if (key.equals(KEY_USERNAME)) {
                friend.setUsername(in.nextString());
            } else if (key.equals(KEY_STATE)) {
                stateId = in.nextInt();
            } else if (key.equals(KEY_PREVIOUS_STATE)) {
                previousStateId = in.nextInt();
            } else {
                in.skipValue();
            }
        }
        in.endObject();

        // An absent or unknown state id falls through the default label into StateError; for
        // example, stateId -1 yields StateError.
        switch (stateId) {
            default:
            case StateFriend.STATE_ERROR:
                friend.setState(new StateError());
                break;
            case StateFriend.STATE_ACCEPTED:
                friend.setState(new StateAccepted());
                break;
            case StateFriend.STATE_BLOCKED:
                // The blocked state wraps the state to restore on unblock. For previousStateId 3
                // this becomes StateBlock(StatePending), while a missing or other id leaves
                // StateError inside.
                StateFriend previousState = new StateError();
                switch (previousStateId) {
                    case StateFriend.STATE_ACCEPTED:
                        previousState = new StateAccepted();
                        break;
                    case StateFriend.STATE_PENDING:
                        previousState = new StatePending();
                        break;
                    case StateFriend.STATE_REQUESTED:
                        previousState = new StateRequested();
                        break;
                }
                friend.setState(new StateBlock(previousState));
                break;
            case StateFriend.STATE_PENDING:
                friend.setState(new StatePending());
                break;
            case StateFriend.STATE_REQUESTED:
                friend.setState(new StateRequested());
                break;
        }
        return friend;
    }

    @Override
    public void write(JsonWriter out, Friend friend) throws IOException {
        out.beginObject();
        out.name(KEY_ID).value(friend.getId());
        out.name(KEY_USERNAME).value(friend.getUsername());
        out.name(KEY_STATE).value(friend.getStatusId());
        // previousState is only emitted when the friend reports one, so when such JSON is read
        // back, previousStateId stays -1.
        if (friend.getPreviousState() != null) {
            out.name(KEY_PREVIOUS_STATE).value(friend.getPreviousState().getStateId());
        }
        out.endObject();
    }
}
