// Stand-in for the app's own servers, which can't be had here: the configuration server's HTTP
// side (/ips.txt, the encrypted list of trap-server addresses, and /appversion.txt, the current
// version) and the TCP trap server (reports, likes and unlikes, the trap list, registration).
// It keeps its traps in memory. Registration is a licence check and stays in force: every
// activation code is refused. Run: java stubs/AppServer.java <httpPort> <tcpPort> [version]
// The app's fixed URLs reach the HTTP side as a proxy (http.proxyHost, http.proxyPort).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AppServer {
    // the key of the address list, as the app's GetAddress holds it
    private static final String PASSPHRASE = "PASSPHRASE_PLACEHOLDER";
    private static final int HALF_WIDTH = 40;
    // six approach boxes behind the trap: distances along the heading, in metres
    private static final int[] APPROACH = {90, 300, 500, 700, 900, 1100, 1300};

    static class Trap {
        int id, type, angle, sector = 45, speedLimit = 0;
        double lat, lon;
        boolean deleted;
        long timestamp = System.currentTimeMillis();
        int[] boxes = new int[24];
    }

    private static final List<Trap> traps = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        String version = args.length > 2 ? args[2] : "1.1";
        InetAddress local = InetAddress.getLoopbackAddress();
        // port 0 takes a free port; the ports taken are printed
        ServerSocket server = new ServerSocket(Integer.parseInt(args[1]), 50, local);
        HttpServer http = HttpServer.create(new InetSocketAddress(local, Integer.parseInt(args[0])), 0);

        StringBuilder ips = new StringBuilder();
        for (int i = 0; i < 3; i++)
            ips.append(encrypt(local.getHostAddress() + ":" + server.getLocalPort())).append(i == 1 ? "\r\n" : "\n");
        http.createContext("/ips.txt", exchange -> send(exchange, ips.toString()));
        http.createContext("/appversion.txt", exchange -> send(exchange, version + "\n"));
        http.start();
        System.out.println("AppServer: http on " + http.getAddress().getPort() + ", traps on " + server.getLocalPort() + ", version " + version);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    private static void send(HttpExchange exchange, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String encrypt(String text) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(PASSPHRASE.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        StringBuilder hex = new StringBuilder();
        for (byte b : cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    private static void serve(Socket socket) {
        try (Socket s = socket) {
            String request = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
            PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
            System.out.println("AppServer: request '" + request + "'");
            if (request == null)
                return;
            if (request.startsWith("REG")) {
                out.println("false");
            } else if (request.startsWith("CNF")) {
                out.println("OK");
            } else {
                if (request.length() > 3)
                    report(request.substring(0, 3), request.substring(3).split(":"));
                synchronized (traps) {
                    for (Trap t : traps)
                        out.println(line(t));
                }
            }
        } catch (Exception e) {
            System.out.println("AppServer: " + e);
        }
    }

    private static void report(String kind, String[] f) {
        double lat = Double.parseDouble(f[0]), lon = Double.parseDouble(f[1]);
        int heading = Integer.parseInt(f[2]);
        synchronized (traps) {
            int type = kind.equals("CAM") ? 3 : kind.equals("GUN") ? 4 : kind.equals("POL") ? 5 : 0;
            if (type != 0) {
                Trap t = new Trap();
                t.id = traps.size() + 1;
                t.type = type;
                t.lat = lat;
                t.lon = lon;
                t.angle = heading;
                double dx = Math.sin(Math.toRadians(heading)), dy = Math.cos(Math.toRadians(heading));
                for (int i = 0; i < 6; i++) {
                    double x0 = -APPROACH[i] * dx, y0 = -APPROACH[i] * dy, x1 = -APPROACH[i + 1] * dx, y1 = -APPROACH[i + 1] * dy;
                    t.boxes[4 * i] = (int) Math.round(Math.min(x0, x1)) - HALF_WIDTH;
                    t.boxes[4 * i + 1] = (int) Math.round(Math.min(y0, y1)) - HALF_WIDTH;
                    t.boxes[4 * i + 2] = (int) Math.round(Math.max(x0, x1)) + HALF_WIDTH;
                    t.boxes[4 * i + 3] = (int) Math.round(Math.max(y0, y1)) + HALF_WIDTH;
                }
                traps.add(t);
            } else if (kind.equals("LIK") || kind.equals("ULK")) {
                Trap nearest = null;
                double best = 500;
                for (Trap t : traps) {
                    double d = metres(lat, lon, t.lat, t.lon);
                    if (!t.deleted && d <= best) {
                        best = d;
                        nearest = t;
                    }
                }
                if (nearest != null && kind.equals("LIK"))
                    nearest.timestamp = System.currentTimeMillis();
                else if (nearest != null)
                    nearest.deleted = true;
            }
        }
    }

    private static double metres(double lat1, double lon1, double lat2, double lon2) {
        double x = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        double y = Math.toRadians(lat2 - lat1);
        return Math.sqrt(x * x + y * y) * 6371000;
    }

    private static String line(Trap t) {
        StringBuilder sb = new StringBuilder();
        sb.append(t.id).append(',').append(t.type).append(',').append(t.lat).append(',').append(t.lon).append(',')
                .append(t.angle).append(',').append(t.sector).append(',').append(t.speedLimit).append(',')
                .append(t.deleted ? 1 : 0).append(',').append(t.timestamp);
        for (int b : t.boxes)
            sb.append(',').append(b);
        return sb.toString();
    }
}
