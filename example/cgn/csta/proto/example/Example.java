/*
 * Runs two in-process servers, each started with port 0 and reached at the port its getPort
 * reports, and talks to each through its client. The admin server answers a log request, and the
 * type of the reply that CBDriverClient gets back is printed. The second server answers through
 * ProcessControllerStandIn, which is given three name/port entries. PCMessageClient finds it
 * through a system property, then asks for the list and the configdb port and sends an
 * announcement that must be acknowledged. Both servers are then stopped and joined.
 */
package cgn.csta.proto.example;

import AdminMessages.AdminMessagesC;

import cgn.csta.proto.admin.CBDriverClient;
import cgn.csta.proto.jss.PCMessageClient;
import cgn.csta.proto.server.MainThread;
import cgn.jss.process.PCMessage;
import cgn.jss.process.ProcessControllerStandIn;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Example caller: serves an admin port and asks it for the log with CBDriverClient, then queries
 * the process-controller stand-in with PCMessageClient.
 */
public class Example {

    public static void main(final String[] args) throws Exception {
        // 1. An admin server that answers GET_LOG_REQUEST with GET_LOG_RESPONSE.
        final MainThread<AdminMessagesC.AdminMessage> admin = new MainThread<>("admin",
                incoming -> incoming.getMessageType() != AdminMessagesC.MessageType.GET_LOG_REQUEST ? null
                        : AdminMessagesC.AdminMessage.newBuilder()
                                .setMessageType(AdminMessagesC.MessageType.GET_LOG_RESPONSE).build(),
                0, AdminMessagesC.AdminMessage.class);
        admin.start();
        final AdminMessagesC.AdminMessage reply = new CBDriverClient(admin.getPort()).sendMessage(
                AdminMessagesC.AdminMessage.newBuilder()
                        .setMessageType(AdminMessagesC.MessageType.GET_LOG_REQUEST).build());
        // The handler above returns GET_LOG_RESPONSE for a GET_LOG_REQUEST, so this prints
        // GET_LOG_RESPONSE.
        System.out.println("admin reply: " + reply.getMessageType());

        // 2. The process-controller stand-in with three registered processes.
        final Map<String, Integer> registered = new LinkedHashMap<>();
        // Nothing in this program listens on 9913 or 9915; they are only listed, while the
        // cbdriver entry carries the admin server's actual port.
        registered.put("configdb", 9913);
        registered.put("cbdriver", admin.getPort());
        registered.put("cica", 9915);
        final MainThread<PCMessage.PCM> pc = new MainThread<>("pc", new ProcessControllerStandIn(registered),
                0, PCMessage.PCM.class);
        pc.start();
        // PCMessageClient reaches the controller through this property, so it is set to the new
        // server's port before the client is made and used.
        System.setProperty("cgn.jss.process.ServerPort", Integer.toString(pc.getPort()));
        final PCMessageClient pcClient = new PCMessageClient();
        System.out.println("registered ports: " + pcClient.getRegisteredPorts());
        // Expected to print 9913, the value of the configdb entry put into the map above.
        System.out.println("configdb port: " + pcClient.getConfigDBPort());
        final PCMessage.PCM announce = PCMessage.PCM.newBuilder()
                .setMessageType(PCMessage.MessageType.PC_REGISTERED_LIST)
                .setRegisteredList(PCMessage.RegisteredList.newBuilder().addRegistered(PCMessage.Register
                        .newBuilder().setProcessName("example").setAdminPort(admin.getPort())))
                .build();
        // The announcement's type is not PC_GET_REGISTERED_LIST, so ProcessControllerStandIn
        // answers ACK_OK and this prints true.
        System.out.println("sendReqToPC: " + pcClient.sendReqToPC(announce));

        // 3. Stop both servers.
        admin.stopSmoothly();
        // Both servers are asked to stop before either is joined, so they wind down together
        // rather than one after the other.
        pc.stopSmoothly();
        admin.join();
        pc.join();
    }
}
