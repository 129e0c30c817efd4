package com.mitatro.jct.can;

/**
 * Generic base class that provides means to setup all the common properties for CANopen messages.
 * Needed to have a reuse base that also works for the extensions of CanOpenMessage
 */
class MessageBuilderBase<G extends MessageBuilderBase<G>> {
	/**
	 * One message per builder: every with call changes it in place, even after build has returned
	 * it.
	 */
	private CanOpenMessage message;

	protected MessageBuilderBase(CanOpenMessage aInstance) {
		message = aInstance;
	}

	protected CanOpenMessage getInstance() {
		return message;
	}

	public MessageBuilderBase<G> withRtrMsg(boolean aValue) {
		message.setRtrMsg(aValue);
		return this;
	}

	public MessageBuilderBase<G> withExtendedFrameFormat(boolean aValue) {
		message.setExtendedFrameFormat(aValue);
		return this;
	}

	public MessageBuilderBase<G> withSelfSend(boolean aValue) {
		message.setSelfSend(aValue);
		return this;
	}

	/**
	 * The int is widened to the long timestamp, so only int-range timestamps can be set here.
	 */
	public MessageBuilderBase<G> withTimeStamp(int aValue) {
		message.setTimeStamp(aValue);
		return this;
	}

	public MessageBuilderBase<G> withDataLength(byte aValue) {
		message.setDataLength(aValue);
		return this;
	}

	public MessageBuilderBase<G> withCobId(int aValue) {
		message.setCobId(aValue);
		return this;
	}

	/**
	 * Passes the array on without copying, so the message shares it with the caller.
	 */
	public MessageBuilderBase<G> withData(byte[] aValue) {
		message.setData(aValue);
		return this;
	}

}
