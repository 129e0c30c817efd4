package com.mitatro.jct.can.canopen;

import com.mitatro.jct.can.CanAdapter;
import com.mitatro.jct.can.CanOpenMessage;
import com.mitatro.jct.can.CanReceiver;
import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.utils.Disposable;
import com.mitatro.jct.utils.Flag;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class tracks the state of a certain node id. It requests changes of the controller's state and also
 * listens for boot-up and node guarding messages. It can give information about the last reported state of the
 * controller. Every node id has an individual NMT handler. In the beginning of handling the state of a controller the
 * handler will be in UNKNOWN state.
 */
public class NmtHandler implements CanReceiver, Disposable {

    /**
     * Boot-up and node-guarding COB-IDs are 1792 plus the node id, so 1792..1919 covers node ids 0
     * to 127. Node 5 answers on 1797.
     */
    public static final int COBID_BOOTUP_NODEGUARDING_LOWER_LIMIT = 1792;
    public static final int COBID_BOOTUP_NODEGUARDING_UPPER_LIMIT = 1919;

    static final int COBID_LIST_BLOCKSIZE = 127;
    private final Log log = LogFactory.getLog(getClass());
    private final int nodeId;
    private final CanOpenMessage transmitMessage;

    private NmtState state;
    private CanAdapter canAdapter;
    private Flag disposedFlag = new Flag("This NMT handler has already been disposed");

    /**
     * initializes the NMT handler for a given node id.
     *
     * @param nodeId NodeId.
     */
    public NmtHandler(int nodeId, CanAdapter canAdapter) {
        this.nodeId = nodeId;
        state = NmtState.UNKNOWN;
        // One message object is reused for every command. changeState overwrites its two data
        // bytes before each send.
        transmitMessage = new CanOpenMessage();
        // COB-ID 0 with two data bytes is the CANopen NMT command frame: byte 0 is the command,
        // byte 1 the target node.
        transmitMessage.setCobId(0);
        transmitMessage.setExtendedFrameFormat(false);
        transmitMessage.setRtrMsg(false);
        transmitMessage.setSelfSend(true);
        transmitMessage.setDataLength((byte) 2);

        this.canAdapter = canAdapter;
        // Registered from construction on. dispose must be called once to unregister, and a second
        // call throws.
        canAdapter.addCanReceiver(this);
    }

    @Override
    public void dispose() {
        disposedFlag.throwIfSet();
        canAdapter.removeCanReceiver(this);
        disposedFlag.set();
    }

    /**
     * Returns the last state on the bus that is received by a Node. It might not correspond with the actual state, if
     * there is no alive node guarding after receiving a boot up message. In that case the current state might already have changed
     * without reception on the bus. Another scenario is guarding on a disconnected bus. In that case one will have the
     * last reported state.
     *
     * @return last known NMT state.
     */
    public NmtState getLastReportedState() {
        return state;
    }

    /**
     * Changes the state of the controller's state to the desired state.
     *
     * @param nmtCommand state to change to.
     * @throws JctProtocolException
     * @throws JctResourceException
     */
    public void changeState(NmtCommand nmtCommand) throws JctResourceException, JctProtocolException {
        disposedFlag.throwIfSet();
        // command
        transmitMessage.getData()[0] = (byte) (nmtCommand.getValue());

        //nodeID
        transmitMessage.getData()[1] = (byte) nodeId;

        debug("requesting node to go to state: " + nmtCommand);
        canAdapter.sendMessage(transmitMessage);
    }

    /**
     * updates the current state of the controller based on boot up messages. Messages with the same node id are
     * considered interesting.
     *
     * @param message message that has to be classified
     */
    @Override
    public void accept(CanOpenMessage message) {
        // Only this node's frame passes: the COB-ID must equal 1792 + nodeId. A nodeId outside
        // 0..127 never matches.
        if (message.getCobId() < COBID_BOOTUP_NODEGUARDING_LOWER_LIMIT ||
            message.getCobId() > COBID_BOOTUP_NODEGUARDING_UPPER_LIMIT ||
            message.getCobId() - COBID_BOOTUP_NODEGUARDING_LOWER_LIMIT != nodeId) {
            return;
        }
        debug("updating state based on " + message);
        // The top bit (the node-guarding toggle bit) is masked off, so 0x85 and 0x05 both read as
        // 5, OPERATIONAL.
        int tmpState = message.getData()[0] & 127;
        NmtState previousState = state;

        switch (tmpState) {
            case 0:
                state = NmtState.BOOTUP;
                break;
            case 4:
                state = NmtState.STOP;
                break;
            case 127:
                state = NmtState.PRE_OPERATIONAL;
                break;
            case 5:
                state = NmtState.OPERATIONAL;
                break;
            // Unrecognised codes leave the last reported state unchanged.
            default:
                break;
        }

        if (state != previousState) {
            debug("New state: " + state + " previous state:" + previousState);
        } else {
            debug("State didn't change and is still: " + state);
        }
    }

    private void debug(String text) {
        log.debug(text + " (node ID: " + nodeId + ")");
    }

}
