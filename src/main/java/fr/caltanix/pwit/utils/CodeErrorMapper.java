/*
 * Holds numeric result codes, grouped by tens per feature, and turns one into a localized message
 * from the app's string resources. getError is the single lookup and needs a Context only to reach
 * those resources. Some codes report success and some report failure, and both kinds are mapped
 * the same way.
 */
package fr.caltanix.pwit.utils;

import android.content.Context;

import fr.caltanix.pwit.R;

public class CodeErrorMapper {
	/**
	 * Every value must stay distinct: getError switches on them, and two case labels with the same
	 * value do not compile.
	 */
	public final static int UNDEFINED_SERVER_ERROR = 0;
	public final static int USER_NOT_CONNECTED = 1;
	public final static int INVALID_PARAMETERS = 2;
	public final static int DATABASE_ERROR = 3;
	
	//Friendship
	public final static int NOT_FRIEND = 4;
	/**
	 * The gaps between groups, such as 5 to 9, 14 to 19 and 22 to 29, have no constant, so
	 * getError returns an empty string for them.
	 */
	public final static int USERNAME_NOT_EXISTING = 10;
	public final static int CANT_BE_FRIEND_WITH_YOURSELF = 11;
	public final static int ALREADY_FRIENDS = 12;
	public final static int FRIENDSHIP_REQUEST_SENT = 13;
	public final static int NO_FRIEND_PENDING_REQUEST = 20;
	public final static int REPLY_FRIEND_PENDING_REQUEST_RECEIVE = 21;
	public final static int FRIEND_BLOCKED_SUCCESSFULLY = 30;
	public final static int FRIEND_UNBLOCKED_SUCCESSFULLY = 31;
	public static final int FRIEND_DELETED_SUCCESSFULLY = 32;
	
	//40 - Picture
	public final static int NOT_AVAILLABLE_PICTURE = 40;
	public final static int NOT_ALLOWED_PICTURE = 41;
	
	//50 - Login/logout
	public final static int USER_DOES_NOT_EXIST = 50;
	public final static int BAD_LOGIN_OR_PASSWORD = 51;
	public final static int LOGIN_SUCCESSFULL = 52;
	public final static int LOGOUT_SUCCESSFULL = 60;
	
	//70 - GCM
	public static final int GCM_RECEIVED_SUCCESSFULLY = 70;
	
	//80 - Friend connection
	public final static int FRIEND_IS_OFFLINE = 80;
	public static final int PICTURE_SENT_SUCCESSFULLY = 81;
	public static final int FRIEND_IS_BLOCKED = 82;
	
	//90 - Password change
	public static final int NOT_SAME_NEW_PASSWORD = 90;
	public static final int BAD_OLD_PASSWORD = 91;
	public final static int PASSWORD_UPDATED_SUCCESSFULLY = 92;
	
	//110 - Registration
	public final static int REGISTRATION_OK = 110;
	public final static int USER_ALREADY_EXIST = 111;
	public final static int NOT_SAME_PASSWORD = 112;
	public final static int EMPTY_PASSWORD = 113;
	
	//120 - Registration Google
	public final static int TOKEN_NOT_PROVIDED = 120;
	public final static int INVALID_ID_TOKEN = 121;
	public final static int LOGIN_GOOGLE_SUCCESSFULL = 122;
	public final static int REGISTER_GOOGLE_SUCCESSFULL = 123;
	public final static int TOKEN_REVOKED_BY_USER = 124;
	/**
	 * 130 and 131 have no group comment of their own, but getError handles them like the rest.
	 */
	public final static int ACCOUNT_CHECKED_SUCCESSFULLY = 130;
	public final static int GCM_ID_NOT_PROVIDED = 131;
	
	
	/**
	 * Returns the localized text for codeError, or an empty string for any code not listed and for
	 * the two Google success codes, whose cases leave ret unchanged. For example, 51 gives the
	 * bad_login_or_psw text and 5 gives "". Callers that display the result should handle an empty
	 * message.
	 */
	public static String getError(Context context, int codeError){
		String ret = "";
		// context is only dereferenced once a listed code with a message matches, because every
		// message comes through context.getResources(); an unlisted code returns "" without
		// touching it.
		switch (codeError){
		case UNDEFINED_SERVER_ERROR:
			ret = context.getResources().getString(R.string.undefined_server_error);
			break;
		
		//User not connected
		case USER_NOT_CONNECTED:
			ret = context.getResources().getString(R.string.user_not_connected);
			break;
		case INVALID_PARAMETERS:
			ret = context.getResources().getString(R.string.invalid_parameters);
			break;
		case DATABASE_ERROR:
			ret = context.getResources().getString(R.string.database_error);
			break;
			
		//user not allowed
		case NOT_FRIEND:
			ret = context.getResources().getString(R.string.not_friend);
			break;
		case USERNAME_NOT_EXISTING:
			ret = context.getResources().getString(R.string.username_not_existing);
			break;
		case CANT_BE_FRIEND_WITH_YOURSELF:
			ret = context.getResources().getString(R.string.friend_with_yourself);
			break;
		case ALREADY_FRIENDS:
			ret = context.getResources().getString(R.string.already_friends);
			break;
		case FRIENDSHIP_REQUEST_SENT:
			ret = context.getResources().getString(R.string.friendship_request_sent);
			break;
		case NO_FRIEND_PENDING_REQUEST:
			ret = context.getResources().getString(R.string.no_friend_pending_request);
			break;
		case REPLY_FRIEND_PENDING_REQUEST_RECEIVE:
			ret = context.getResources().getString(R.string.reply_friend_request_received);
			break;
		case FRIEND_BLOCKED_SUCCESSFULLY:
			ret = context.getResources().getString(R.string.friend_blocked);
			break;
		case FRIEND_UNBLOCKED_SUCCESSFULLY:
			ret = context.getResources().getString(R.string.friend_unblocked);
			break;
		case FRIEND_DELETED_SUCCESSFULLY:
			ret = context.getResources().getString(R.string.friend_deleted);
			break;
		case NOT_AVAILLABLE_PICTURE:
			ret = context.getResources().getString(R.string.picture_not_available);
			break;
		case NOT_ALLOWED_PICTURE:
			ret = context.getResources().getString(R.string.picture_not_allowed);
			break;
		// Shares the bad_login_or_psw message with BAD_LOGIN_OR_PASSWORD below, so the two codes
		// read the same to the user.
		case USER_DOES_NOT_EXIST:
			ret = context.getResources().getString(R.string.bad_login_or_psw);
			break;
		case BAD_LOGIN_OR_PASSWORD:
			ret = context.getResources().getString(R.string.bad_login_or_psw);
			break;
		case LOGIN_SUCCESSFULL:
			ret = context.getResources().getString(R.string.login_successfull);
			break;
		case LOGOUT_SUCCESSFULL:
			ret = context.getResources().getString(R.string.logout_successfull);
			break;
		case GCM_RECEIVED_SUCCESSFULLY:
			ret = context.getResources().getString(R.string.gcm_reveived);
			break;
		case FRIEND_IS_OFFLINE :
			ret = context.getResources().getString(R.string.friend_offline);
			break;
		case PICTURE_SENT_SUCCESSFULLY:
			ret = context.getResources().getString(R.string.picture_sent);
			break;
		// Reuses friend_blocked, the same text as FRIEND_BLOCKED_SUCCESSFULLY, so the two codes
		// cannot be told apart from the message alone.
		case FRIEND_IS_BLOCKED:
			ret = context.getResources().getString(R.string.friend_blocked);
			break;
		case NOT_SAME_NEW_PASSWORD:
			ret = context.getResources().getString(R.string.not_same_psw);
			break;
		case BAD_OLD_PASSWORD:
			ret = context.getResources().getString(R.string.bad_old_psw);
			break;
		case PASSWORD_UPDATED_SUCCESSFULLY:
			ret = context.getResources().getString(R.string.psw_updated);
			break;
		case REGISTRATION_OK:
			ret = context.getResources().getString(R.string.register_succes);
			break;
		case USER_ALREADY_EXIST:
			ret = context.getResources().getString(R.string.username_already_exists);
			break;
		case NOT_SAME_PASSWORD:
			ret = context.getResources().getString(R.string.different_passwords);
			break;
		case EMPTY_PASSWORD:
			ret = context.getResources().getString(R.string.empty_password);
			break;
		case TOKEN_NOT_PROVIDED:
			ret = context.getResources().getString(R.string.token_not_provided);
			break;
		case INVALID_ID_TOKEN:
			ret = context.getResources().getString(R.string.invalid_token_id);
			break;
		// Both Google success codes break with ret still "", giving no message.
		case LOGIN_GOOGLE_SUCCESSFULL:
			break;
		case REGISTER_GOOGLE_SUCCESSFULL:
			break;
		case TOKEN_REVOKED_BY_USER:
			ret = context.getResources().getString(R.string.token_revoked_by_user);
			break;
		case ACCOUNT_CHECKED_SUCCESSFULLY:
			ret = context.getResources().getString(R.string.account_checked_ok);
			break;
		case GCM_ID_NOT_PROVIDED:
			ret = context.getResources().getString(R.string.gcm_id_not_provided);
			break;
		}
		return ret;
	}
}
