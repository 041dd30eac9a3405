import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * A sprite or glyph sheet cut into cells of one size, numbered left to right, then top to bottom.
 * Each cell is also kept turned in 72 steps of 5 degrees for Render's rotating calls.
 */
public final class Picture {

    static final int rotNum = 72;

    private final int width;
    private final int height;
    /**
     * Side of the square that holds a cell at any angle: the cell's diagonal, rounded up.
     */
    private final int rotSize;
    private final int[][] pixel;
    private final int[][][] rotPixel;

    public Picture(String _fileName, int _width, int _height) throws IOException {
        BufferedImage image = ImageIO.read(new File(_fileName));
        if (image == null) {
            throw new IOException("not an image: " + _fileName);
        }
        width = _width;
        height = _height;
        rotSize = (int) Math.ceil(Math.sqrt(_width * _width + _height * _height));
        int columns = image.getWidth() / _width;
        int cellNum = columns * (image.getHeight() / _height);
        pixel = new int[cellNum][];
        rotPixel = new int[cellNum][rotNum][];
        for (int n = 0; n < cellNum; n++) {
            int[] argb = image.getRGB((n % columns) * _width, (n / columns) * _height,
                    _width, _height, null, 0, _width);
            for (int i = 0; i < argb.length; i++) {
                // Alpha below 128 is see-through (0). The low two bits of each channel are
                // cleared as Render does for cons, so its half and quarter blends carry nothing.
                argb[i] = (argb[i] >>> 24) < 128 ? 0 : argb[i] & 0xFCFCFC;
            }
            pixel[n] = argb;
            for (int k = 0; k < rotNum; k++) {
                rotPixel[n][k] = rotate(argb, k * 5);
            }
        }
    }

    //セルを時計回りに回す(最近傍)
    private final int[] rotate(int[] _pix, int _degree) {
        double rad = Math.toRadians(_degree);
        double cos = Math.cos(rad);
        double sin = Math.sin(rad);
        int[] rot = new int[rotSize * rotSize];
        for (int y = 0; y < rotSize; y++) {
            for (int x = 0; x < rotSize; x++) {
                // Pixel centre relative to the square's centre, turned back to find its source.
                double dx = x + 0.5 - rotSize / 2.0;
                double dy = y + 0.5 - rotSize / 2.0;
                int sx = (int) Math.floor(dx * cos + dy * sin + width / 2.0);
                int sy = (int) Math.floor(dy * cos - dx * sin + height / 2.0);
                if (sx >= 0 && sx < width && sy >= 0 && sy < height) {
                    rot[y * rotSize + x] = _pix[sy * width + sx];
                }
            }
        }
        return rot;
    }

    final int[] getPixel(int _imageNo) {
        return pixel[_imageNo];
    }

    final int[] getRotPixel(int _imageNo, int _rotNo) {
        return rotPixel[_imageNo][_rotNo];
    }

    final int getWidth() {
        return width;
    }

    final int getHeight() {
        return height;
    }

    final int getRotWidth() {
        return rotSize;
    }

    final int getRotHeight() {
        return rotSize;
    }
}
