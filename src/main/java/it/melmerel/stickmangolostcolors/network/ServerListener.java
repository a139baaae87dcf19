/*
 * Declares the callbacks that ServerApi passes to its client for each request outcome. ServerApi
 * itself calls onError for rejected input and for JSON or file errors.
 */
package it.melmerel.stickmangolostcolors.network;

import it.melmerel.stickmangolostcolors.network.model.ResponseListener;

import java.util.ArrayList;

public interface ServerListener {
	
	public void onLoggedIn ( String username );
	
	public void onLevelsListed ( String maker, ArrayList<String> levelNames );
	
	public void onLevelDownloaded ( String levelXml );
	
	public void onPlayersListed ( ArrayList<String> usernames );
	
	public void onError ( String errorMessage );
	
	public void onRegistered ( );
	
	public void onUploadComplete ( );
	
	public void onLevelStatistic ( ResponseListener statistic );
	
	public void onVoteComplete ( );

}
