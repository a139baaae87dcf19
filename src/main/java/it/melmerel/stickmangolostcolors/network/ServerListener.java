package it.melmerel.stickmangolostcolors.network;

import it.melmerel.stickmangolostcolors.network.model.ResponseListener;

import java.util.ArrayList;

/**
 * Callbacks for ServerApi requests. onError receives both the validation messages and exception
 * messages.
 */
public interface ServerListener {
	
	public void onUserRegistered ( String player_name );
	
	public void onLevelsListed ( String levelName, ArrayList<String> players_uploading_levels );
	
	public void onLevelDownloaded ( String fileUrl );
	
	public void onPlayersListed ( ArrayList<String> usernames );
	
	public void onError ( String errorMessage );
	
	public void onUploadComplete ( );
	
	public void onVoteComplete ( );
	
	public void onLogin ( ResponseListener response );
	
	public void onDeleteComplete ( );

}
