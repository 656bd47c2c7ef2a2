/*
 * Converts JSON strings from the server into User and Friend model objects. Each method parses the
 * JSON into a flat string-to-string map with Gson and copies named entries onto a new object. For
 * a friend, a state object is also chosen from the "status" and "blocked" entries. No state is
 * kept between calls.
 */
package fr.caltanix.pwit.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import model.Friend;
import model.StateAccepted;
import model.StateBlock;
import model.StateError;
import model.StateFriend;
import model.StatePending;
import model.StateRequested;
import model.User;

public class ToUserAdapter {

	public static final String STATUS_ACCEPTED = "accepted";
	public static final String STATUS_PENDING = "pending";
	public static final String STATUS_REQUESTED = "requested";

	public static User jSonStringToUser(String userInfos) {
		User user = new User();
		Gson gson = new Gson();
		// The anonymous TypeToken subclass carries the generic Map<String, String> type so Gson
		// can build that map.
		Type jsonTypeMap = new TypeToken<Map<String, String>>() {
		}.getType();

		Map<String, String> map = gson.fromJson(userInfos, jsonTypeMap);

		user.setFirstname(map.get("firstname"));
		// "id" must be present and numeric, or parseInt throws NumberFormatException.
		user.setId(Integer.parseInt(map.get("id")));
		user.setMail(map.get("mail"));
		user.setSession_id(map.get("session_id"));
		user.setPassword(map.get("password"));
		user.setLastname(map.get("lastname"));
		user.setUsername(map.get("username"));

		SimpleDateFormat format;
		// lastlogin is optional; when it is absent, the user's last login is left unset.
		if (map.get("lastlogin") != null) {
			try {
				// Expects a full English month name, a period, then day, comma and four-digit
				// year; an unparseable value is only printed, and the user is returned without a
				// last login.
				format = new SimpleDateFormat("MMMM. dd, yyyy", Locale.ENGLISH);
				Date date = format.parse(map.get("lastlogin"));
				user.setLastlogin(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		return user;
	}

	public static Friend jSonStringToFriend(String userInfos) throws Exception {
		Friend friend = new Friend();
		Gson gson = new Gson();

		Type jsonTypeMap = new TypeToken<Map<String, String>>() {
		}.getType();

		Map<String, String> map = gson.fromJson(userInfos, jsonTypeMap);

		friend.setFirstname(map.get("firstname"));
		friend.setId(Integer.parseInt(map.get("id")));
		friend.setMail(map.get("mail"));
		friend.setLastname(map.get("lastname"));
		friend.setUsername(map.get("username"));
		String friendStatus = map.get("status");
		StateFriend state;
		// A missing status aborts the conversion with a generic Exception.
		if (friendStatus == null)
			throw new Exception("Error while parsing friend");
		// Matching ignores case, so "Accepted" gives StateAccepted, and any unrecognised status
		// becomes StateError.
		if (friendStatus.equalsIgnoreCase(STATUS_ACCEPTED)) {
			state = new StateAccepted();
		} else if (friendStatus.equalsIgnoreCase(STATUS_PENDING)) {
			state = new StatePending();
		} else if (friendStatus.equalsIgnoreCase(STATUS_REQUESTED)) {
			state = new StateRequested();
		} else
			state = new StateError();

		// A blocked friend keeps its underlying state wrapped
		if (Boolean.parseBoolean(map.get("blocked")))
			state = new StateBlock(state);
		friend.setState(state);
		return friend;
	}

}
