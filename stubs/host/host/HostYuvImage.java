/*
 * Part of the host stand-in (see HostLauncher): as on a device, YuvImage.compressToJpeg writes the
 * JPEG of the NV21 frame's rectangle at the given quality (the JDK's JPEG writer).
 */
package host;

import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

@Implements(YuvImage.class)
public class HostYuvImage {
    @RealObject
    YuvImage image;

    /**
     * Unlike Android's YuvImage, this stub reads every frame as NV21 with rows exactly width bytes
     * apart, ignoring the format and strides. It also omits Android's IllegalArgumentException for
     * a bad rectangle or for a quality outside 0 to 100.
     */
    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) throws IOException {
        byte[] yuv = image.getYuvData();
        int width = image.getWidth(), frame = width * image.getHeight();
        BufferedImage rgb = new BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < rectangle.height(); y++)
            for (int x = 0; x < rectangle.width(); x++) {
                int px = rectangle.left + x, py = rectangle.top + y;
                int luma = yuv[py * width + px] & 0xff;
                int chroma = frame + (py / 2) * width + (px & ~1); // NV21: V then U for each 2x2 block
                int v = (yuv[chroma] & 0xff) - 128, u = (yuv[chroma + 1] & 0xff) - 128;
                rgb.setRGB(x, y, clamp(luma + 1.402 * v) << 16 | clamp(luma - 0.344 * u - 0.714 * v) << 8 | clamp(luma + 1.772 * u));
            }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(quality / 100f);
        try (ImageOutputStream out = ImageIO.createImageOutputStream(stream)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(rgb, null, null), param);
        } finally {
            writer.dispose();
        }
        return true;
    }

    static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, value));
    }
}
