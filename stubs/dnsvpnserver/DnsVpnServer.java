// Stand-in for the DNS VPN server (stubs/): the real one can't be had here. It speaks the DNS
// VPN's protocol over UDP, one type byte and a body per datagram: HELLO (psk) is answered with
// STATUS (the account as JSON) or REFUSED; each DNS query of an admitted client is answered from
// this machine's resolver (the hosts file), A records only, NXDOMAIN when a name does not resolve.
package dnsvpnserver;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class DnsVpnServer implements Runnable {
    private static final byte HELLO = 1;
    private static final byte STATUS = 2;
    private static final byte DNS = 3;
    private static final byte REFUSED = 4;

    private final DatagramSocket socket;
    private final String psk;
    private final byte[] status;
    private final Set<SocketAddress> clients = ConcurrentHashMap.newKeySet();

    public DnsVpnServer(int port, String psk, long expiresAtEpochMs, int maxDevices, String announcement)
            throws java.io.IOException {
        this.socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        this.psk = psk;
        String json = "{\"expiresAtEpochMs\":" + expiresAtEpochMs + ",\"maxDevices\":" + maxDevices
                + ",\"announcement\":\"" + announcement.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
        this.status = json.getBytes(StandardCharsets.UTF_8);
    }

    /** Usage: DnsVpnServer port psk expiresAtEpochMs maxDevices announcement */
    public static void main(String[] args) throws Exception {
        DnsVpnServer server = new DnsVpnServer(Integer.parseInt(args[0]), args[1], Long.parseLong(args[2]),
                Integer.parseInt(args[3]), args.length > 4 ? args[4] : "");
        System.out.println("DNS VPN server on 127.0.0.1:" + server.getPort());
        server.run();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void close() {
        socket.close();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[65535];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                if (packet.getLength() < 1) continue;
                byte[] body = Arrays.copyOfRange(buffer, 1, packet.getLength());
                byte[] reply;
                if (buffer[0] == HELLO) {
                    boolean admitted = psk.equals(new String(body, StandardCharsets.UTF_8));
                    if (admitted) clients.add(packet.getSocketAddress());
                    reply = admitted ? prefixed(STATUS, status) : new byte[] {REFUSED};
                } else if (buffer[0] == DNS && clients.contains(packet.getSocketAddress()) && body.length > 12) {
                    reply = prefixed(DNS, answer(body));
                } else {
                    continue;
                }
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (Exception e) {
                // A closed socket ends the loop; a malformed query is dropped
            }
        }
    }

    private static byte[] prefixed(byte type, byte[] body) {
        byte[] out = new byte[body.length + 1];
        out[0] = type;
        System.arraycopy(body, 0, out, 1, body.length);
        return out;
    }

    /** Answers the first question of a DNS query. */
    static byte[] answer(byte[] query) {
        StringBuilder name = new StringBuilder();
        int offset = 12;
        while (query[offset] != 0) {
            int length = query[offset] & 0xFF;
            if (name.length() > 0) name.append('.');
            name.append(new String(query, offset + 1, length, StandardCharsets.US_ASCII));
            offset += length + 1;
        }
        int questionEnd = offset + 5;
        int type = ((query[offset + 1] & 0xFF) << 8) | (query[offset + 2] & 0xFF);

        List<byte[]> addresses = new ArrayList<>();
        boolean found = true;
        try {
            for (InetAddress address : InetAddress.getAllByName(name.toString())) {
                if (address instanceof Inet4Address && type == 1) addresses.add(address.getAddress());
            }
        } catch (UnknownHostException e) {
            found = false;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(query, 0, 2);
        out.write(0x80 | (query[2] & 0x01));
        out.write(found ? 0x80 : 0x83);
        out.write(0);
        out.write(1);
        out.write(0);
        out.write(addresses.size());
        out.write(new byte[4], 0, 4);
        out.write(query, 12, questionEnd - 12);
        for (byte[] address : addresses) {
            out.write(new byte[] {(byte) 0xC0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4}, 0, 12);
            out.write(address, 0, 4);
        }
        return out.toByteArray();
    }
}
