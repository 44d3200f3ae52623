/*
 * Holds the logged-in user's token, name and id as one process-wide instance. The instance is
 * loaded from SecurePreferences when the class is first used. The save methods write it back and
 * request a backup each time they change it.
 */
package com.elvaza.Stellio.Datas;

import android.content.Context;

import com.elvaza.Stellio.Helpers.SecurePreferences;
import com.elvaza.Stellio.Helpers.StellioBackupAgent;
import com.elvaza.Stellio.MyApplication;

public class UserSession {
	private static final UserSession instance = initInstance();
	
	public String accessToken;
	public String userName;
	public long userId;
	private UserSession(){
		
	}
	
	private static UserSession initInstance(){
		SecurePreferences p=new SecurePreferences(MyApplication.getInstance());
		UserSession session=new UserSession();
		session.accessToken = p.getString("access_token");
		session.userName=p.getString("user_name");
		String strUserId = p.getString("user_id");
		// A missing or non-numeric stored id leaves userId at 0.
		if (strUserId != null){
			try{
				session.userId = Long.parseLong(strUserId);
			}catch(NumberFormatException e){
				//ignore
			}
		}
		return session;
	}

	public static UserSession getInstance() {
		return instance;
	}
	
	public boolean isLoggedIn(){
		// A token made only of whitespace counts as logged out.
		return accessToken != null && accessToken.trim().length() != 0;
	}

	public void saveUserName(String name, Context c) {
		userName = name;
		SecurePreferences p=new SecurePreferences(c);
		p.put("user_name", name);
		StellioBackupAgent.requestBackup(c);
	}

	public void saveCredentials(Context c,long userId, String accessToken) {
		this.userId = userId;
		this.accessToken = accessToken;
		SecurePreferences p=new SecurePreferences(c);
		p.put("access_token", accessToken);
		// Stored as a string because initInstance reads user_id with getString and then parses it.
		p.put("user_id", String.valueOf(userId));
		StellioBackupAgent.requestBackup(c);
	}
}
