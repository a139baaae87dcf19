/*
 * Acts as the single entry point for server requests. Each request method first does nothing at
 * all when no listener is set. It then checks its inputs with InputValidator and reports rejected
 * input to the listener's onError. Otherwise it builds the request body and hands it, together
 * with the current listener, to the one ServerClient. Most methods send a JSON string, while logIn
 * and register pass the raw strings on. Callers must call setListener before any request, because
 * the listener is the only channel back for errors and results.
 */
package it.melmerel.stickmangolostcolors.network;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerApi {
		
	/**
	 * Created once in the private constructor and shared by every request this singleton makes.
	 */
	private ServerClient request;
	/**
	 * Shared by all request methods. While it is null, every request method returns immediately
	 * without reporting anything.
	 */
	private ServerListener listener;
	/**
	 * Built on the first getInstance call and returned unchanged on every later call.
	 */
	private static ServerApi instance;
	
	private ServerApi ( ) {
		request = new ServerClient ();
	}
	
	public static ServerApi getInstance () {
		if ( instance == null ) {
			instance = new ServerApi();
		}
		return instance;
	}
	
	/**
	 * Replaces any earlier listener. Requests already passed to the client keep the listener
	 * reference they were given.
	 */
	public void setListener( ServerListener listener ) {
		this.listener = listener;
	}
	
	public void fetchUserList ( String username ) {
		if ( listener == null )
			return;
		
		if ( ! InputValidator.isValid(username) ) {
			listener.onError( "Invalid Username" );
			return;
		}
		
		try {
			
			JSONObject object = new JSONObject( );
			object.put("username", username);
			
			// The body is a single-key object, for example {"username":"bob"}.
			request.fetchUserList( object.toString(), listener );
		} catch (JSONException e) {
			e.printStackTrace();
			listener.onError(e.getMessage());
		} 
	}
	
	/**
	 * Reads the whole level file into a string and sends it with the name, the username and the
	 * overwrite flag. Every failure is reported through onError rather than thrown.
	 */
	public void uploadLevel ( String username, File level, String levelName, boolean overwrite ) {
		if ( listener == null )
			return;
		
		if ( level == null || ! InputValidator.isValid(username, levelName) ) {
			listener.onError( "Invalid file or name or username" );
		} else {
			
			try {
				
				// The suffix is added after validation, so the validator sees the name as the
				// caller typed it. For example, "castle" is sent as "castle.lvl".
				if ( ! levelName.endsWith(".lvl") )
					levelName += ".lvl";
				
				StringBuilder levels = new StringBuilder ();
				FileReader reader = new FileReader ( level );
				BufferedReader bReader = new BufferedReader(reader);

				String line;
				// readLine strips line terminators, so each line is re-terminated with a newline.
				// The sent text therefore always ends in a newline, and CRLF lines become LF.
				while ( ( line = bReader.readLine() ) != null ) {
					levels.append(line);
					levels.append("\n");
				}
				bReader.close();

				JSONObject object = new JSONObject ( );

				object.put("level", levels.toString() );
				object.put("level_name", levelName );
				object.put("username", username );
				// Sent as a JSON boolean, not a string.
				object.put("overwrite", overwrite );

				request.uploadLevel(object.toString(), listener);
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				listener.onError(e.getMessage());
			} catch (IOException e) {
				e.printStackTrace();
				listener.onError(e.getMessage());
			} catch (JSONException e) {
				e.printStackTrace();
				listener.onError(e.getMessage());
			}
		}
	}
	
	public void logIn ( String username, String password ) {
		if ( this.listener == null )
			return;
		
		if ( ! InputValidator.isValid(username, password) ) {
			this.listener.onError( "Invalid username and/or password" );
			return;
		} else {

			// Unlike the other requests, the credentials go to the client as separate strings
			// rather than as a JSON body.
			request.login(username, password, listener );
		}
	}
	
	/**
	 * Validates all three values, then calls request.register with the order username, password,
	 * email.
	 */
	public void register ( String username, String password, String email ) {
		if ( this.listener == null )
			return;
		
		if ( ! InputValidator.isValid(username, password, email) ) {
			this.listener.onError("Invalid username or password" );
			return;
		}

		request.register(username, password, email, listener);
		
	}
	
	public void voteLevel ( String myUsername, String makerUsername, String levelName, int vote ) {
		if ( listener == null )
			return;
		
		if ( ! InputValidator.isValid(myUsername, makerUsername, levelName) ) {
			listener.onError("Invalid Username or levelName");
			return;
		}
		
		// Only whole votes from 1 to 5 inclusive pass. For example, 0 and 6 are both rejected
		// here.
		if ( vote < 1 || vote > 5 ) {
			listener.onError("Invalid vote");
			return;
		}

		try {

			JSONObject object = new JSONObject();
			object.put("my_username", myUsername );
			object.put("maker_username",  makerUsername );
			object.put("level_name", levelName );
			object.put("vote", vote );
			
			request.voteLevel(object.toString(), listener );

		} catch ( JSONException ex ) {
			ex.printStackTrace();
			listener.onError(ex.getMessage());
		}
	}
	
	public void fetchLevelList ( String makerUsername, String limit ) {
		if ( listener == null )
			return;
		
		// Only makerUsername is validated. limit is sent as given.
		if ( ! InputValidator.isValid(makerUsername) ) {
			listener.onError("Invalid username");
			return;
		}

		JSONObject object = new JSONObject( );
		try {
			object.put("username", makerUsername);
			object.put("limit", limit);
			
			// The limit is put in the JSON as a string, not a number.
			request.fetchLevelNames ( object.toString(), listener );
			
		} catch (JSONException e) {
			e.printStackTrace();
			listener.onError(e.getMessage());
		}
	}
	
	public void downloadLevel ( String username, String levelName ) {
		if ( listener == null )
			return;

		if ( ! InputValidator.isValid(username, levelName) ) {
			listener.onError("Invalid username or levelName");
			return;
		}
		
		if ( ! levelName.endsWith(".lvl") )
			levelName += ".lvl";
		
		JSONObject object = new JSONObject ( );
		
		try {
			object.put("username", username );
			// This request uses the key levelName, whereas uploadLevel uses level_name.
			object.put("levelName", levelName );
			
			request.downloadLevel(object.toString(), listener);

		} catch (JSONException e) {
			e.printStackTrace();
			listener.onError(e.getMessage());
		}
		
	}
	
	/**
	 * Unlike downloadLevel, this method sends levelName without adding a ".lvl" suffix.
	 */
	public void fetchLevelStatistic ( String username, String levelName ) {
		if ( listener == null )
			return;
		
		if ( ! InputValidator.isValid(username, levelName) ) {
			listener.onError("Invalid Username or levelName");
			return;
		}

		try {
			
			JSONObject object = new JSONObject();
			object.put("username", username );
			object.put("levelName", levelName );
			
			request.fetchLevelStatistic(object.toString(), listener );

		} catch (JSONException e) {
			e.printStackTrace();
			this.listener.onError(e.getMessage());
		}
	}

}
