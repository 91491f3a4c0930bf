/*
 * Public fields describing one playlist entry, with no behaviour or checks.
 */
package se.renlavia.telroria.Utils;

public class PlaylistItemObject {
	public String movieTitle;
	public double movieDuration;
	public String movieDate;
	public String userID;
	public String moviePath;
	
	public PlaylistItemObject() {
		
	}
}
