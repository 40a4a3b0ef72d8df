package com.elronix.softphonelib;

/**
 * Supplies text row by row for the softphone main screen and triggers its redraw.
 */
public interface Displayable {

	// Get the details to fill the softphone main screen
	// with callerID, message etc
	public boolean giveDisplay(String sMessage, int iRow);
	
	// Request the displays updated
	public int doDisplay(boolean bMyNumber);
}
