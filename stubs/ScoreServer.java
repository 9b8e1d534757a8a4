/*
 * Stand-in for the game's score server, which cannot be had. It only reads and prints what
 * Submit Score uploads to /snake/nokia/SS; it keeps no table and serves no high-score page.
 *
 * Run: java stubs/ScoreServer.java PORT   (listens on 127.0.0.1; the game reaches it through
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT)
 */
import com.sun.net.httpserver.HttpServer;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;

public class ScoreServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/snake/nokia/SS", exchange -> {
            int status = 200;
            String line;
            try (DataInputStream in = new DataInputStream(exchange.getRequestBody())) {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    throw new IOException("method " + exchange.getRequestMethod());
                }
                line = "score mode=" + in.readInt() + " speed=" + in.readInt() + " name=" + in.readUTF()
                        + " score=" + in.readInt() + " foodCells=" + bytes(in) + " obstacleCells=" + bytes(in);
                int[] moveSteps = new int[in.readInt()];
                for (int i = 0; i < moveSteps.length; i++) {
                    moveSteps[i] = in.readInt();
                }
                line += " moveSteps=" + moveSteps.length + Arrays.toString(moveSteps) + " directions=" + bytes(in)
                        + " width=" + in.readByte() + " height=" + in.readByte() + " startX=" + in.readByte()
                        + " startY=" + in.readByte() + " initialLength=" + in.readByte()
                        + " initialSpeed=" + in.readByte() + " difficulty=" + in.readByte()
                        + " obstacleMode=" + in.readByte();
                if (in.read() != -1) {
                    throw new IOException("bytes left over");
                }
            } catch (IOException | RuntimeException e) {
                status = 400;
                line = "bad upload (400): " + e;
            }
            System.out.println(line);
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.out.println("score server stand-in on 127.0.0.1:" + args[0]);
    }

    private static String bytes(DataInputStream in) throws IOException {
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return data.length + Arrays.toString(data);
    }
}
