/*
 * Stand-in for a multiroom amplifier (a device, not rebuilt): one PMR4 unit with 4 zones and 4
 * inputs. It keeps its own state and answers the app's text protocol on one loopback address, on
 * TCP ports 5000 and 5001 (the second TCP port it reports) and UDP port 5000 (replying from 5000).
 * Each "[Tnnn CMD args]" gets "[Rnnn CMD ...]" computed from that state, or "[Rnnn ERROR code]"
 * (1: unknown command, 2: bad zone or value).
 *
 *   java stubs/MultiroomDevice.java [address, default 127.0.0.2] [name]
 *
 * It prints one "listening" line when ready and runs until it is killed.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MultiroomDevice {
    static final int PORT = 5000, SECOND_TCP_PORT = 5001, TCP_TIMEOUT_S = 10, ZONES = 4, INPUTS = 4;
    static final Pattern MESSAGE = Pattern.compile("\\[T(\\d{3}) ([^\\]]*)\\]");

    final String address, name, mac = "02:00:7F:00:00:02", version = "V3.00";
    boolean power = true;
    final int[] input = {1, 2, 3, 4}, volume = {20, 20, 20, 20}, bass = {7, 7, 7, 7}, treble = {7, 7, 7, 7},
            balance = {10, 10, 10, 10}, inputGain = {0, 0, 0, 0};
    final boolean[] mute = new boolean[ZONES];

    MultiroomDevice(String address, String name) {
        this.address = address;
        this.name = name;
    }

    public static void main(String[] args) throws Exception {
        MultiroomDevice device = new MultiroomDevice(args.length > 0 ? args[0] : "127.0.0.2",
                args.length > 1 ? args[1] : "Multiroom PMR4");
        InetAddress bindAddress = InetAddress.getByName(device.address);
        DatagramSocket udp = new DatagramSocket(new InetSocketAddress(bindAddress, PORT));
        for (int port : new int[] {PORT, SECOND_TCP_PORT}) {
            ServerSocket server = new ServerSocket(port, 50, bindAddress);
            daemon(() -> {
                while (true) {
                    Socket client = server.accept();
                    daemon(() -> device.serveTcp(client));
                }
            });
        }
        System.out.println("multiroom device listening on " + device.address + ":" + PORT);
        byte[] buffer = new byte[1500];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            udp.receive(packet);
            String reply = device.answerAll(new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8));
            if (!reply.isEmpty()) {
                byte[] out = reply.getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(out, out.length, packet.getSocketAddress()));
            }
        }
    }

    interface Body { void run() throws Exception; }

    static void daemon(Body body) {
        Thread thread = new Thread(() -> {
            try { body.run(); } catch (Exception e) { /* connection closed */ }
        });
        thread.setDaemon(true);
        thread.start();
    }

    void serveTcp(Socket client) throws Exception {
        try (Socket socket = client) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            byte[] buffer = new byte[1500];
            StringBuilder pending = new StringBuilder();
            int n;
            while ((n = in.read(buffer)) > 0) {
                pending.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
                int end = pending.lastIndexOf("]");
                if (end < 0) continue;
                String reply = answerAll(pending.substring(0, end + 1));
                pending.delete(0, end + 1);
                out.write(reply.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        }
    }

    /** Answers every "[Tnnn ...]" in the text, in order. */
    synchronized String answerAll(String text) {
        StringBuilder replies = new StringBuilder();
        Matcher m = MESSAGE.matcher(text);
        while (m.find()) {
            replies.append("[R").append(m.group(1)).append(' ').append(answer(m.group(2).trim().split("\\s+"))).append(']');
        }
        return replies.toString();
    }

    String answer(String[] w) {
        String cmd = w[0].toUpperCase();
        switch (cmd) {
            case "SEARCH":
                return "SEARCH Multiroom " + version + " MAC:" + mac + " Name:\"" + name + "\" IP:" + address
                        + " Port:" + SECOND_TCP_PORT + " Model:PMR4";
            case "GETALL":
                StringBuilder all = new StringBuilder("GETALL PMR4 " + version + (power ? " ON " : " OFF ")
                        + SECOND_TCP_PORT + " " + TCP_TIMEOUT_S);
                for (int z = 0; z < ZONES; z++) {
                    all.append(' ').append(input[z]).append(' ').append(volume[z]).append(mute[z] ? " ON " : " OFF ")
                            .append(bass[z]).append(' ').append(treble[z]).append(' ').append(balance[z])
                            .append(' ').append(inputGain[z]);
                }
                return all.toString();
            case "PWRON":
            case "PWROFF":
                power = cmd.equals("PWRON");
                return cmd;
            case "MUTETOG": {
                int z = number(w, 1, 1, ZONES);
                if (z < 0) return "ERROR 2";
                mute[z - 1] = !mute[z - 1];
                return cmd + " " + z + (mute[z - 1] ? " ON" : " OFF");
            }
            case "VOLSET": return set(w, volume, 87);
            case "BASSSET": return set(w, bass, 14);
            case "TREBLESET": return set(w, treble, 14);
            case "BALSET": return set(w, balance, 20);
            case "INPSET": {
                int z = number(w, 1, 1, ZONES), i = number(w, 2, 1, INPUTS);
                if (z < 0 || i < 0) return "ERROR 2";
                input[z - 1] = i;
                return cmd + " " + z + " " + i;
            }
            default:
                return "ERROR 1";
        }
    }

    /** "CMD zone value": stores the value of the zone and echoes the command. */
    String set(String[] w, int[] values, int max) {
        int z = number(w, 1, 1, ZONES), v = number(w, 2, 0, max);
        if (z < 0 || v < 0) return "ERROR 2";
        values[z - 1] = v;
        return w[0].toUpperCase() + " " + z + " " + v;
    }

    /** Word i as a number within min..max, or -1. */
    static int number(String[] w, int i, int min, int max) {
        try {
            int v = Integer.parseInt(w[i]);
            return v >= min && v <= max ? v : -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
