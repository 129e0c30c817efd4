/*
 * Wraps a DCP header as a pcap4j packet, built either from raw bytes or through a builder.
 * newPacket checks the byte range and hands the bytes to DcpHeader. The builder collects the
 * header fields and passes itself to DcpHeader. getBuilder goes the other way: it loads a builder
 * from an existing header, so a packet can be rebuilt with some fields changed.
 */
package com.mitatro.jct.profinet.dcp.pcap4j;

import java.util.List;

import org.pcap4j.packet.AbstractPacket;
import org.pcap4j.packet.IllegalRawDataException;
import org.pcap4j.util.ByteArrays;

public final class DcpPacket extends AbstractPacket {

    private static final long serialVersionUID = -5561455931395616995L;
	
	private final DcpHeader header;
	
	public static DcpPacket newPacket(byte[] rawData, int offset, int length)throws IllegalRawDataException{

        // Rejects an offset and length that do not fit rawData before any parsing, so DcpHeader
        // receives a range inside the array.
        ByteArrays.validateBounds(rawData, offset, length);

        return new DcpPacket(rawData, offset, length);
    }
	
	private DcpPacket(byte[] rawData, int offset, int length)throws IllegalRawDataException{
		header = new DcpHeader(rawData, offset, length);
	}
	@Override
	public DcpHeader getHeader() {
		return header;
	}
	@Override
	public Builder getBuilder() {
		return new Builder(this);
	}
	/**
     * A builder class to build Dcp packet.
     *
     * @see Builder
     */
    public static final class Builder extends AbstractPacket.AbstractBuilder{
    	/**
    	 * These fields have package access, so DcpHeader, which receives the builder, can read
    	 * them directly. Unset ints default to 0 and options defaults to null.
    	 */
    	FrameId frameId;
    	ServiceId serviceId;
    	int transactionNumber;
    	int respondsTimeout;
    	int dataLength;
    	List<DcpOption> options;
	    	/**
	         * A constructor to build Dcp packet.
	         */
	        public Builder(){}
    	/**
    	 * Loads every builder field from the header's getters, so a caller sets only the fields it
    	 * wants to change before calling build.
    	 */
    	private Builder(DcpPacket packet){
    		this.frameId = packet.header.getFrameId();
    		this.serviceId = packet.header.getServiceId();
    		this.transactionNumber = packet.header.getTransactionNumber();
    		this.respondsTimeout = packet.header.getRespondsTimeout();
    		this.dataLength = packet.header.getDataLength();
    		this.options = packet.header.getOption();
    	}
    	public DcpPacket.Builder frameId(FrameId frameId){
    		this.frameId = frameId;
    		return this;
    	} 
    	public DcpPacket.Builder serviceId(ServiceId serviceId){
    		this.serviceId = serviceId;
    		return this;
    	}
    	public DcpPacket.Builder transactionNumber(int transactionNumber){
    		this.transactionNumber = transactionNumber;
    		return this;
    	}
    	public DcpPacket.Builder respondsTimeout(int respondsTimeout){
    		this.respondsTimeout = respondsTimeout;
    		return this;
    	}
    	public DcpPacket.Builder dataLength(int dataLength){
    		this.dataLength = dataLength;
    		return this;
    	}
    	public DcpPacket.Builder option(List<DcpOption> option){
    		this.options = option;
    		return this;
    	}
    	@Override
    	public DcpPacket build() {
    		return new DcpPacket(this);
    	}
    }
    private DcpPacket(DcpPacket.Builder builder){
		// Only frameId and serviceId are checked. The numeric fields may still be 0 and options
		// may be null when they reach DcpHeader.
		if((builder == null)||(builder.frameId == null)||(builder.serviceId == null)){
			throw new NullPointerException("Dcp Packet includes null elements");
		}
		this.header = new DcpHeader(builder);
	}
}
