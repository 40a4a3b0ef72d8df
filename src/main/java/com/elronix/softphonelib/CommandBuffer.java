package com.elronix.softphonelib;

import java.nio.ByteBuffer;

// Command buffer class to handle high level commands
//
public class CommandBuffer {
	
	/**
	 * The ring has 20 slots and always keeps one slot empty. A full ring (write index one behind
	 * read) then differs from an empty one (indexes equal), so at most 19 commands are held. The
	 * indexes and array are static and shared by all instances, and so is the lock (the class).
	 */
	static int iNumCmds = 20;
	private static int iCmdReadIndex;
	private static int iCmdWriteIndex;
	private static ByteBuffer [] cmds;
	
	public CommandBuffer()
	{
		// Made once, so a later instance keeps the commands still waiting.
		if (cmds == null)
			cmds = new ByteBuffer [iNumCmds];
	}
	
	// Add new command to the command buffer
	//
	public boolean writeCommand(ByteBuffer bb)
	{
		synchronized (CommandBuffer.class) {
			// Check for empty space
			if (iCmdWriteIndex == iNumCmds-1)
			{
				if (iCmdReadIndex == 0)
					return false;
			}
			// Check for empty space
			else if (iCmdWriteIndex == iCmdReadIndex-1)
			{
				return false;
			}
			
			// Add the new command and increment the command index
			cmds[iCmdWriteIndex] = bb;
			iCmdWriteIndex++;
			if (iCmdWriteIndex== iNumCmds)
				iCmdWriteIndex = 0;
			CommandBuffer.class.notify();
			return(true);
		}
	}
	
	// Read a command from the command buffer. An interrupt while waiting returns null with the
	// thread's interrupt flag set, so the reading thread can be stopped.
	//
	public ByteBuffer readCommand()
	{
		ByteBuffer bb = null;
		
		synchronized (CommandBuffer.class) {
			while (bb==null)
			{
				// No command available, wait
				if (iCmdWriteIndex == iCmdReadIndex)
				{
					try {
						// Wakes on notify from writeCommand or after one second, then checks the
						// indexes again.
						CommandBuffer.class.wait(1000);
					} catch (InterruptedException ie) {
						ie.printStackTrace();
						Thread.currentThread().interrupt();
						return null;
					}
				}
				
				// Check if there is a command
				if (iCmdWriteIndex != iCmdReadIndex)
				{
					bb = cmds[iCmdReadIndex]; 
					iCmdReadIndex++;
					if (iCmdReadIndex== iNumCmds)
						iCmdReadIndex = 0;
				}
			}
		}
		return(bb);
	}

}
