// Stand-in for the photo service's predict call (http://api.example:1111/predict), whose image
// model can't be had. It answers a POSTed JPEG with a PNG sky mask of the same size: white where
// a pixel is bluish and bright, as the sky mostly is, transparent elsewhere. No model, no learning.
//
//   java stubs/predict/PredictServer.java [port]     (default 1111; 0 picks a free port)
//
// It prints "listening on <port>" and serves until stopped. The system property
// valdero.predictUrl=http://127.0.0.1:<port>/predict points the app at it.
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

public class PredictServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1111;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/predict", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            BufferedImage photo = "POST".equals(exchange.getRequestMethod())
                    ? ImageIO.read(new ByteArrayInputStream(body)) : null;
            if (photo == null) {
                exchange.sendResponseHeaders(400, -1);
                exchange.close();
                return;
            }
            BufferedImage mask = new BufferedImage(photo.getWidth(), photo.getHeight(), BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < photo.getHeight(); y++) {
                for (int x = 0; x < photo.getWidth(); x++) {
                    int c = photo.getRGB(x, y);
                    int r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
                    mask.setRGB(x, y, b >= r && b >= g && b > 120 ? 0xffffffff : 0);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(mask, "png", png);
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                png.writeTo(out);
            }
        });
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
        System.out.flush();
    }
}
