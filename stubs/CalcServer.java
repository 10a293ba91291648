/*
 * Stand-in for the calculation server that ServerIO talks to. It is no photogrammetry: it keeps
 * the uploaded photos, walks a calculation through the two stages the app polls for, and builds a
 * model.zip from the photos themselves (one upright, textured rectangle per photo).
 *
 * Run by hand: java stubs/CalcServer.java PORT, then start the app with
 * -Dcalc.server.url=http://127.0.0.1:PORT/
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class CalcServer {

    private static final int TEXTURE_HEIGHT = 512;
    private static final float MODEL_HEIGHT = 40;

    /** One calculation: its photos by file name, the stage it is in and the polls seen there. */
    private static class Calculation {
        final Map<String, byte[]> photos = new LinkedHashMap<>();
        int stage;
        int polls;
    }

    private final Map<String, Calculation> calculations = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("calculation server stand-in on port " + server.getAddress().getPort());
    }

    /** Listens on the loopback address; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        CalcServer calcServer = new CalcServer();
        server.createContext("/", calcServer::handle);
        server.start();
        return server;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        // "0;" and a line break, then id;command; and what the command takes
        int pos = indexOf(body, (byte) '\n', 0) + 1;
        int end = indexOf(body, (byte) ';', pos);
        String id = new String(body, pos, end - pos, StandardCharsets.UTF_8);
        pos = end + 1;
        end = indexOf(body, (byte) ';', pos);
        String command = new String(body, pos, end - pos, StandardCharsets.UTF_8);
        pos = end + 1;

        byte[] reply = answer(id, command, body, pos);
        exchange.sendResponseHeaders(200, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    private byte[] answer(String id, String command, byte[] body, int pos) throws IOException {
        Calculation calculation = calculations.get(id);
        switch (command) {
            case "photo": {
                int end = indexOf(body, (byte) ';', pos);
                String name = new String(body, pos, end - pos, StandardCharsets.UTF_8);
                calculations.computeIfAbsent(id, k -> new Calculation())
                        .photos.put(name, Arrays.copyOfRange(body, end + 1, body.length));
                return reply("ok", "");
            }
            case "start":
                if (calculation == null || decodePhotos(calculation).size() < 2) {
                    return reply("failed", "badphotos");
                }
                calculation.stage = 1;
                calculation.polls = 0;
                return reply("ok", "");
            case "calculate2":
                if (calculation == null) {
                    return reply("failed", "unknown");
                }
                calculation.stage = 2;
                calculation.polls = 0;
                return reply("ok", "");
            case "status":
                if (calculation == null || calculation.stage == 0) {
                    return reply("unknown", "");
                }
                // each stage answers "working" once, then "calculated"
                String state = calculation.polls++ == 0 ? "working" : "calculated";
                return reply(state + calculation.stage, "");
            case "download": {
                if (calculation == null || calculation.stage != 2) {
                    return reply("failed", "unknown");
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(reply("ok", ""));
                out.write(modelZip(decodePhotos(calculation)));
                return out.toByteArray();
            }
            case "delete":
                calculations.remove(id);
                return reply("ok", "");
            case "log": {
                // the text may hold ';' itself: all but the closing one is printed
                String text = new String(body, pos, body.length - pos, StandardCharsets.UTF_8);
                System.out.println("log: " + text.substring(0, Math.max(0, text.lastIndexOf(';'))));
                return reply("ok", "");
            }
            default:
                return reply("failed", "command");
        }
    }

    private static byte[] reply(String token1, String token2) {
        return (token1 + ";" + token2 + ";").getBytes(StandardCharsets.UTF_8);
    }

    private static int indexOf(byte[] data, byte b, int from) {
        for (int i = from; i < data.length; i++) {
            if (data[i] == b) {
                return i;
            }
        }
        return data.length;
    }

    /** The photos that decode as images, each distinct file once, in upload order. */
    private static List<BufferedImage> decodePhotos(Calculation calculation) throws IOException {
        List<BufferedImage> images = new ArrayList<>();
        List<byte[]> seen = new ArrayList<>();
        for (byte[] photo : calculation.photos.values()) {
            if (seen.stream().anyMatch(s -> Arrays.equals(s, photo))) {
                continue;
            }
            seen.add(photo);
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(photo));
            if (image != null) {
                images.add(image);
            }
        }
        return images;
    }

    /** texture.jpg with the photos side by side, and the mesh at three levels of detail. */
    private static byte[] modelZip(List<BufferedImage> photos) throws IOException {
        int[] widths = new int[photos.size()];
        int textureWidth = 0;
        for (int i = 0; i < photos.size(); i++) {
            BufferedImage photo = photos.get(i);
            widths[i] = Math.max(1, photo.getWidth() * TEXTURE_HEIGHT / photo.getHeight());
            textureWidth += widths[i];
        }
        BufferedImage texture = new BufferedImage(textureWidth, TEXTURE_HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = texture.createGraphics();
        int x = 0;
        for (int i = 0; i < photos.size(); i++) {
            g.drawImage(photos.get(i), x, 0, widths[i], TEXTURE_HEIGHT, null);
            x += widths[i];
        }
        g.dispose();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("texture.jpg"));
        ImageIO.write(texture, "jpg", zip);
        zip.closeEntry();
        String[] names = {"model_low.ser", "model_med.ser", "model_high.ser"};
        for (int level = 0; level < names.length; level++) {
            zip.putNextEntry(new ZipEntry(names[level]));
            zip.write(mesh(widths, textureWidth, 1 << level));
            zip.closeEntry();
        }
        zip.close();
        return bytes.toByteArray();
    }

    /**
     * One upright rectangle per photo, turned around the vertical axis by its share of the full
     * circle, cut into cells x cells two-triangle cells. Layout: a short, then float[] texcoords,
     * float[] coords, short[] indexarray.
     */
    private static byte[] mesh(int[] widths, int textureWidth, int cells) throws IOException {
        int perRectangle = (cells + 1) * (cells + 1);
        float[] texcoords = new float[widths.length * perRectangle * 2];
        float[] coords = new float[widths.length * perRectangle * 3];
        short[] indexarray = new short[widths.length * cells * cells * 6];
        int t = 0, c = 0, n = 0, u0 = 0;
        for (int i = 0; i < widths.length; i++) {
            double angle = 2 * Math.PI * i / widths.length;
            float width = MODEL_HEIGHT * widths[i] / TEXTURE_HEIGHT;
            float distance = MODEL_HEIGHT / 2;
            int base = i * perRectangle;
            for (int row = 0; row <= cells; row++) {
                for (int col = 0; col <= cells; col++) {
                    float s = (float) col / cells, v = (float) row / cells;
                    float across = (s - 0.5f) * width;
                    texcoords[t++] = (u0 + s * widths[i]) / textureWidth;
                    texcoords[t++] = v;
                    coords[c++] = (float) (Math.cos(angle) * across + Math.sin(angle) * distance);
                    coords[c++] = (0.5f - v) * MODEL_HEIGHT;
                    coords[c++] = (float) (-Math.sin(angle) * across + Math.cos(angle) * distance);
                }
            }
            for (int row = 0; row < cells; row++) {
                for (int col = 0; col < cells; col++) {
                    int topLeft = base + row * (cells + 1) + col;
                    int bottomLeft = topLeft + cells + 1;
                    short[] cell = {(short) topLeft, (short) bottomLeft, (short) (topLeft + 1),
                            (short) (topLeft + 1), (short) bottomLeft, (short) (bottomLeft + 1)};
                    System.arraycopy(cell, 0, indexarray, n, 6);
                    n += 6;
                }
            }
            u0 += widths[i];
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeShort(1);
        out.writeObject(texcoords);
        out.writeObject(coords);
        out.writeObject(indexarray);
        out.close();
        return bytes.toByteArray();
    }
}
