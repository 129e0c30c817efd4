/*
 * Control commands written to a domain's control entry, each constant carrying the numeric command
 * code that is sent.
 */
package com.mitatro.jct.domain;

public enum DomainControl
{

	ERASE_FLASH(0x10), WRITE_FILE_INIT(0x11), WRITE_BLOCK_TO_FLASH(0x12), WRITE_FILE_FINISH(0x13), INIT_READ_FILE(0x21),
	READ_FILE_LOAD_NEXT_BLOCK(0x22), READ_FILE_FINISHED(0x23);

	private int command;

	DomainControl(int command)
	{
		this.command = command;
	}

	public int getCommand()
	{
		return command;
	}

}
