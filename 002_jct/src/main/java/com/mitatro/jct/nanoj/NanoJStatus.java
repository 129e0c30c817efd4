/*
 * Snapshot of the NanoJ engine as filled by NanoJControlDelegateOd.getFullStatus. It holds a
 * running state plus an error code, a program counter and a return address, and the last three
 * default to 0. getDescription turns the error code into text through NanoJErrorCodes, and
 * equality and hashing use all four fields.
 */
package com.mitatro.jct.nanoj;

public class NanoJStatus {

    /**
     * STARTING and PAUSED are set only by getFullStatus, while getRunningStatus returns UNKNOWN,
     * STOPPED, RUNNING or ERROR.
     */
    public enum RunningStatus {
        UNKNOWN,
        STOPPED,
        STARTING,
        RUNNING,
        PAUSED,
        ERROR
    }

    private RunningStatus runningStatus;
    private long errorCode = 0;
    private long programCounter = 0;
    private long returnAddress = 0;

    public NanoJStatus(RunningStatus runningStatus) {
        this.runningStatus = runningStatus;
    }

    public void setErrorCode(long errorCode) {
        this.errorCode = errorCode;
    }

    public long getErrorCode() {
        return this.errorCode;
    }

    public String getDescription() {
        return NanoJErrorCodes.getErrorDescription(this.errorCode);
    }

    public void setProgramCounter(long programCounter) {
        this.programCounter = programCounter;
    }

    public long getProgramCounter() {
        return this.programCounter;
    }

    public void setReturnAddress(long returnAddress) {
        this.returnAddress = returnAddress;
    }

    public long getReturnAddress() {
        return this.returnAddress;
    }

    public boolean isError() {
        // Looks only at the error code, so an ERROR state whose code is 0 still returns false.
        return this.errorCode != 0;
    }

    public RunningStatus getRunningStatus() {
        return this.runningStatus;
    }

    public void setRunningStatus(RunningStatus runningStatus) {
        this.runningStatus = runningStatus;
    }

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The long errorCode is added and then cast to int, while the other two longs fold their
		// high half in with XOR.
		result = (int) (prime * result + errorCode);
		result = prime * result + (int) (programCounter ^ (programCounter >>> 32));
		result = prime * result + (int) (returnAddress ^ (returnAddress >>> 32));
		result = prime * result + ((runningStatus == null) ? 0 : runningStatus.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		NanoJStatus other = (NanoJStatus) obj;
		if (errorCode != other.errorCode)
			return false;
		if (programCounter != other.programCounter)
			return false;
		if (returnAddress != other.returnAddress)
			return false;
		if (runningStatus != other.runningStatus)
			return false;
		return true;
	}

}
