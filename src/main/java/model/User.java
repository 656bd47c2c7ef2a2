package model;

import java.util.Date;
import java.util.Observable;

/**
 * A Pwit account as the server describes it. Friend extends it, so a user is observable too.
 */
public class User extends Observable {

	private int id;
	private String username;
	private String firstname;
	private String lastname;
	private String mail;
	private String password;
	private String session_id;
	private Date lastlogin;
	// 0 when logged out, else the login type (2 Google, 3 Pwit account)
	private int authenticated = 0;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSession_id() {
		return session_id;
	}

	public void setSession_id(String session_id) {
		this.session_id = session_id;
	}

	public Date getLastlogin() {
		return lastlogin;
	}

	public void setLastlogin(Date lastlogin) {
		this.lastlogin = lastlogin;
	}

	public int authenticated() {
		return authenticated;
	}

	public void setAuthenticated(int authenticated) {
		this.authenticated = authenticated;
	}
}
