package cgn.jss.process;

import cgn.csta.proto.server.MessageHandler;

import java.util.Map;

/**
 * Stand-in for the process controller, which starts and commands other processes and is not part
 * of this library. Served by a MainThread, it lists the process names and admin ports it is given
 * and acknowledges every other request with ACK_OK.
 */
public class ProcessControllerStandIn implements MessageHandler<PCMessage.PCM> {

    private final Map<String, Integer> registered;

    public ProcessControllerStandIn(final Map<String, Integer> registered) {
        this.registered = registered;
    }

    @Override
    public PCMessage.PCM handleMessage(final PCMessage.PCM incoming) {
        if (incoming.getMessageType() != PCMessage.MessageType.PC_GET_REGISTERED_LIST) {
            return PCMessage.PCM.newBuilder().setMessageType(PCMessage.MessageType.PC_ACK)
                    .setAck(PCMessage.Ack.ACK_OK).build();
        }
        final PCMessage.RegisteredList.Builder list = PCMessage.RegisteredList.newBuilder();
        for (Map.Entry<String, Integer> entry : registered.entrySet()) {
            list.addRegistered(PCMessage.Register.newBuilder().setProcessName(entry.getKey())
                    .setAdminPort(entry.getValue()));
        }
        return PCMessage.PCM.newBuilder().setMessageType(PCMessage.MessageType.PC_REGISTERED_LIST)
                .setRegisteredList(list).build();
    }
}
