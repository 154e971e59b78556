package com.dralarex.podcastviewer;

// This interface is used by the parser class to return progress to the UI and to notify if parser
// should stop. The UI should implement this interface and connect it to a button
public interface ProgressUpdater {

	/**
	 * @param newItem : true is the item is new, false if it is old
	 * @return true if parser should stop scanning, false otherwise
	 */
	public boolean itemLoaded(boolean newItem);
	
}
