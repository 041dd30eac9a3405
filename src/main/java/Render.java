/*
 * Software renderer that composites sprites, text, rectangles and lines into 0xRRGGBB int pixel
 * buffers and hands each finished frame to AWT as an image producer. Drawing calls write into the
 * buffer chosen by setBgNo. Image, glyph and layer drawing treat a source pixel of 0 as
 * transparent and blend by a draw mode given in sixteenths of opacity, with shift-based paths for
 * 4, 8, 12 and 16 and, in some calls, an additive mode. drawBg composites any buffer into buffer
 * 0, which is the only one updateScreen sends out. The constructor wraps this producer in an AWT
 * image; once the toolkit has called startProduction, each updateScreen pushes buffer 0,
 * optionally doubled, to the stored consumer and draws the image through the Graphics given at
 * construction.
 */
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

/**
 * Implements ImageProducer so the toolkit can pull frames from buffer 0; only one consumer, the
 * one passed to startProduction, is ever fed.
 */
public final class Render
        implements ImageProducer {

    /**
     * Size in pixels of every buffer; a pixel at (x, y) lives at index y * scrnWidth + x.
     */
    static final int scrnWidth = 340;
    static final int scrnHeight = 364;
    /**
     * Number of layer buffers; valid bgNo and _bgNo values are 0 to bgNum - 1.
     */
    static final int bgNum = 4;

    static final int DRAW_ADD = 20;         //加算合成

    /**
     * Full opacity copies source pixels unblended; in the blend formulas a mode m weights the
     * source by m/16 and the destination by (16 - m)/16.
     */
    static final int DRAW_FULL = 16;
    static final int DRAW_HALF = 8;
    /**
     * Same value as DRAW_HALF, so either name selects the halving path.
     */
    static final int DRAW_50 = 8;
    static final int DRAW_75 = 12;
    static final int DRAW_25 = 4;

    // 不透明度(1/16単位)
    static final int DRAW_06 = 1;
    static final int DRAW_12 = 2;
    static final int DRAW_18 = 3;
    static final int DRAW_31 = 5;
    static final int DRAW_37 = 6;
    static final int DRAW_43 = 7;
    static final int DRAW_56 = 9;
    static final int DRAW_62 = 10;
    static final int DRAW_68 = 11;
    static final int DRAW_81 = 13;
    static final int DRAW_87 = 14;
    static final int DRAW_93 = 15;

    /**
     * Output scaling for updateScreen: normal 1:1, doubled, or doubled with every odd row left at
     * 0.
     */
    static final int MODE_NML = 1;
    static final int MODE_DBL = 2;
    static final int MODE_SCN = 3;

    /**
     * 340 × 364 = 123760 pixels per buffer.
     */
    final static int scrnPixelNum = scrnWidth * scrnHeight;

    /**
     * Set only in the constructor; it picks both the image size announced in startProduction and
     * the copy path in updateScreen.
     */
    private int scrnMode;

    /**
     * Layer buffers holding 0xRRGGBB values; buffer 0 is the displayed one, and a value of 0
     * counts as transparent when a layer or image is drawn over another.
     */
    private final int[][] scrnBuff = new int[bgNum][scrnPixelNum];
    /**
     * Target buffer for every drawing call except drawBg, which always writes buffer 0.
     */
    private int bgNo = 0;
    /**
     * Scratch row used by rasterScroll to hold the pixels that wrap around.
     */
    private final int[] lineBuff = new int[scrnWidth];
    /**
     * Doubled-size output frame, 680 × 728 pixels, filled by updateScreen in MODE_DBL and
     * MODE_SCN.
     */
    private final int[] scrnBuff2 = new int[scrnPixelNum * 4];
    /**
     * 24-bit direct model matching the 0xRRGGBB layout, so the top byte of each pixel has no
     * effect on output.
     */
    private ColorModel  colorModel;
    private Image scrnImage;
    private ImageConsumer imageConsumer;
    private Graphics scrGraphics;
    /**
     * Becomes true in startProduction; until then updateScreen returns at once, because
     * imageConsumer has not been set.
     */
    private boolean isStart = false;

    //フレームバッファの更新
    //この関数を自作することで倍率変換や画面効果を一括でかけることができる。
    final void updateScreen(){
        if (!isStart) {
            return;
        }

        switch (scrnMode) {
        case MODE_NML:
            // Buffer 0 goes to the consumer directly with a scan stride of scrnWidth; drawImage
            // then paints the refreshed image at the top-left corner.
            imageConsumer.setPixels(0, 0, scrnWidth, scrnHeight, colorModel, scrnBuff[0], 0, scrnWidth);
            scrGraphics.drawImage(scrnImage, 0, 0, null);
            break;
        case MODE_DBL:
            // Each source pixel fills a 2×2 block: output rows 2y and 2y+1, columns 2x and 2x+1,
            // with an output stride of 2 × scrnWidth. Example: source (1, 0) lands at output
            // indices 2, 3, 682 and 683.
            for (int y=0; y<scrnHeight; y++) {
                for (int x=0; x<scrnWidth; x++) {
                    scrnBuff2[y*2*scrnWidth*2 + x*2    ]= scrnBuff[0][y*scrnWidth + x];
                    scrnBuff2[y*2*scrnWidth*2 + x*2 + 1]= scrnBuff[0][y*scrnWidth + x];
                    scrnBuff2[(y*2+1)*scrnWidth*2 + x*2    ]= scrnBuff[0][y*scrnWidth + x];
                    scrnBuff2[(y*2+1)*scrnWidth*2 + x*2 + 1]= scrnBuff[0][y*scrnWidth + x];
                }
            }
            imageConsumer.setPixels(0, 0, scrnWidth*2, scrnHeight*2,
                                    colorModel, scrnBuff2, 0, scrnWidth*2);
            scrGraphics.drawImage(scrnImage, 0, 0, null);
            break;
        case MODE_SCN:
            // Only even output rows are written here; since scrnMode is set once in the
            // constructor, nothing else writes the odd rows, which keep their initial 0 and show
            // as black scanlines.
            for (int y=0; y<scrnHeight; y++) {
                for (int x=0; x<scrnWidth; x++) {
                    scrnBuff2[y*2*scrnWidth*2 + x*2    ]= scrnBuff[0][y*scrnWidth + x];
                    scrnBuff2[y*2*scrnWidth*2 + x*2 + 1]= scrnBuff[0][y*scrnWidth + x];
                }
            }
            imageConsumer.setPixels(0, 0, scrnWidth*2, scrnHeight*2,
                colorModel, scrnBuff2, 0, scrnWidth*2);
            scrGraphics.drawImage(scrnImage, 0, 0, null);
            break;
        }
        // Tells the consumer a complete frame is ready so the image shows the new pixels; this
        // runs even when scrnMode matched no case and no pixels were sent.
        imageConsumer.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
    }

    //表示するバッファの番号を指定する
    final void setBgNo(){
        bgNo = 0; //0だけ
    }
    /**
     * No range check: a value outside 0 to bgNum - 1 makes the next drawing call throw
     * ArrayIndexOutOfBoundsException.
     */
    final void setBgNo(int _bgNo){
        bgNo = _bgNo;
    }

    //初期化
    final void init(){
        // Zeroes every layer, leaving each one transparent for later drawBg calls and black on
        // screen.
        for(int _bgNo = 0; _bgNo < bgNum; _bgNo++){
            for(int i = 0; i < scrnPixelNum; i++){
                scrnBuff[_bgNo][i] = 0;
            }
        }
    }

    //consで塗りつぶす
    final void clear(int cons) {
        // Fills only the current target buffer; clear(0) makes it fully transparent.
        for (int i = 0; i < scrnPixelNum; i++) {
            scrnBuff[bgNo][i] = cons;
        }
    }

    //0番バッファに別番号のバッファから直接上書きする
    final void drawBg(int _bgNo) {
        // Unconditional copy, zeros included, so buffer 0 ends up identical to the source layer.
        for (int i = 0; i < scrnPixelNum; i++) {
            scrnBuff[0][i] = scrnBuff[_bgNo][i];
        }
    }

    //0番バッファに別番号のバッファを描画モードを指定して重ねる
    final void drawBg(int _bgNo, int drawMode) {
        // Modes outside 1 to DRAW_ADD draw nothing.
        if (drawMode <= 0 || drawMode > DRAW_ADD) {
            return;
        }
        // Source pixels equal to 0 are skipped in every branch, so empty parts of a layer leave
        // buffer 0 unchanged.
        if (drawMode == DRAW_FULL) {
            for (int i = 0; i < scrnPixelNum; i++) {
                if (scrnBuff[_bgNo][i] != 0) {
                    scrnBuff[0][i] = scrnBuff[_bgNo][i];
                }
            }
        } else if (drawMode == DRAW_HALF) {
            for (int i = 0; i < scrnPixelNum; i++) {
                if (scrnBuff[_bgNo][i] != 0) {
                    // Masking with 0xFEFEFE clears each channel's lowest bit before the shift so
                    // no bit slides into the channel below; the sum is the per-channel average.
                    // Example: 0x204060 and 0x80A0C0 give 0x102030 + 0x405060 = 0x507090.
                    scrnBuff[0][i] = ((scrnBuff[0][i] & 0xFEFEFE) >> 1) + (scrnBuff[_bgNo][i] >> 1);
                }
            }
        } else if (drawMode == DRAW_ADD) {
            for (int i = 0; i < scrnPixelNum; i++) {
                if (scrnBuff[_bgNo][i] != 0) {
                    //ハーフのrgb各々の加算にする
                    scrnBuff[0][i] = ((scrnBuff[0][i] & 0xFEFEFE) >> 1) + (scrnBuff[_bgNo][i] >> 1);
                }
            }
        } else if (drawMode == DRAW_75) {
            for (int i = 0; i < scrnPixelNum; i++) {
                if (scrnBuff[_bgNo][i] != 0) {
                    // A quarter of the old pixel plus three quarters of the new one: the 0xFCFCFC
                    // mask drops two bits per channel before the shift, and src - (src >> 2) gives
                    // the 3/4 part. Example: red 0x40 under 0x80 gives 0x10 + 0x80 - 0x20 = 0x70.
                    scrnBuff[0][i] = ((scrnBuff[0][i] & 0xFCFCFC) >> 2) + scrnBuff[_bgNo][i] - (scrnBuff[_bgNo][i] >> 2);
                }
            }
        } else if (drawMode == DRAW_25) {
            for (int i = 0; i < scrnPixelNum; i++) {
                if (scrnBuff[_bgNo][i] != 0) {
                    // Mirror of DRAW_75: old minus a quarter of old, plus a quarter of new,
                    // leaving 3/4 old and 1/4 new per channel.
                    scrnBuff[0][i] = scrnBuff[0][i] - ((scrnBuff[0][i] & 0xFCFCFC) >> 2) + (scrnBuff[_bgNo][i] >> 2);
                }
            }
        } else { 
            //αブレンド
            int alpha = drawMode;
            // With modes up to 16 the two weights sum to DRAW_FULL, so the final divide by 16
            // keeps each channel within 0 to 255.
            int invAlpha = DRAW_FULL - drawMode;
            for (int i = 0; i < scrnPixelNum; i++) {
                if (scrnBuff[_bgNo][i] != 0) {
                    // Red and blue are scaled in one multiply because they sit 16 bits apart and,
                    // with weights up to 16, each sum needs at most 12 bits; green is done
                    // separately. The 0xFF00FF0 and 0xFF000 masks keep the top eight bits of each
                    // 12-bit sum and the shift by 4 divides by 16. Example mode 10: red 0x40 under
                    // 0xC0 gives (0x40 × 6 + 0xC0 × 10) / 16 = 2304 / 16 = 0x90.
                    int color  = (((scrnBuff[0][i] & 0xFF00FF) * invAlpha + (scrnBuff[_bgNo][i] & 0xFF00FF) * alpha) & 0xFF00FF0)
                               | (((scrnBuff[0][i] & 0x00FF00) * invAlpha + (scrnBuff[_bgNo][i] & 0x00FF00) * alpha) & 0xFF000);
                    scrnBuff[0][i] = color >> 4;
                }
            }
        }
    }

    //フェードアウト(各色成分を少しずつ暗くする)
    final void fadeOut() {
        int a, b, c;
        for (int i = 0; i < scrnPixelNum; i++) {
            // The masks clear each channel's lowest bit, so a channel steps down by 2 from an even
            // value and reaches exactly 0 instead of borrowing from the next channel. Example:
            // 0x81 becomes 0x7E, 0x01 becomes 0, and 0xFF is 0 after 127 calls.
            a = scrnBuff[bgNo][i] & 0xFE0000;
            b = scrnBuff[bgNo][i] & 0xFE00;
            c = scrnBuff[bgNo][i] & 0xFE;
            if (a != 0) {
                a = a - 0x20000;  //赤を2減らす
            }
            if (b != 0) {
                b = b - 0x200;  //緑を2減らす
            }
            if (c != 0) {
                c = c - 0x02;  //青を2減らす
            }
            scrnBuff[bgNo][i] = a | b | c;
        }
    }

    /**
     * Wraps this producer in an AWT image and asks the toolkit to prepare it at the size for
     * scrnMode, with an unknown mode using the normal size; updateScreen stays inactive until the
     * toolkit calls startProduction.
     */
    public Render(Graphics _graphics, int _scrnMode) {
        // Every frame is drawn through this Graphics; the ones passed to paint and update are not
        // used.
        scrGraphics = _graphics;
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        scrnImage = toolkit.createImage(this);
        scrnMode = _scrnMode;
        switch (scrnMode) {
            case MODE_NML:
                toolkit.prepareImage(scrnImage, scrnWidth, scrnHeight, null);
                break;
            case MODE_DBL:
                toolkit.prepareImage(scrnImage, scrnWidth * 2, scrnHeight * 2, null);
                break;
            case MODE_SCN:
                toolkit.prepareImage(scrnImage, scrnWidth * 2, scrnHeight * 2, null);
                break;
            default:
                toolkit.prepareImage(scrnImage, scrnWidth, scrnHeight, null);
                break;
        }
    }

    //回転ピクセルの描画
    final void drawRotImage(Picture _pic, int _imageNo, int _x, int _y, int _rotNo) {
        // The angle is brought into 0..359, then rounded to the nearest multiple of 5 to pick one of
        // 72 prerotated frames. Example: -370 becomes 350, frame 70. The image is centered on
        // (_x, _y) using the rotated frame size.
        if (_rotNo >= 360){  _rotNo %= 360; }
        while (_rotNo < 0) { _rotNo += 360; }
        // (_rotNo + 2) / 5 rounds to the nearest multiple of 5, so 358 gives 72 and the modulo
        // wraps it to frame 0; drawing is opaque with no color override.
        drawImageAlpha(
                _pic.getRotPixel(_imageNo, (_rotNo + 2) / 5 % Picture.rotNum),
                _x - (_pic.getRotWidth() / 2), _y - (_pic.getRotHeight() / 2),
                _pic.getRotWidth(), _pic.getRotHeight(), DRAW_FULL, 0);
    }
    /**
     * Same angle handling and centering as the overload above, blended by _drawMode.
     */
    final void drawRotImage(Picture _pic, int _imageNo, int _x, int _y, int _rotNo, int _drawMode) {
        if (_rotNo >= 360){  _rotNo %= 360; }
        while (_rotNo < 0) { _rotNo += 360; }
        drawImageAlpha(
                _pic.getRotPixel(_imageNo, (_rotNo + 2) / 5 % Picture.rotNum),
                _x - (_pic.getRotWidth() / 2), _y - (_pic.getRotHeight() / 2),
                _pic.getRotWidth(), _pic.getRotHeight(), _drawMode, 0);
    }

    /**
     * A nonzero cons paints every opaque pixel of the chosen frame in that single color, after its
     * low two bits per channel are dropped.
     */
    final void drawRotImage(Picture _pic, int _imageNo, int _x, int _y, int _rotNo, int _drawMode, int cons) {
        if (_rotNo >= 360){  _rotNo %= 360; }
        while (_rotNo < 0) { _rotNo += 360; }
        drawImageAlpha(
                _pic.getRotPixel(_imageNo, (_rotNo + 2) / 5 % Picture.rotNum),
                _x - (_pic.getRotWidth() / 2), _y - (_pic.getRotHeight() / 2),
                _pic.getRotWidth(), _pic.getRotHeight(), _drawMode, cons);
    }

    //ピクセルの描画
    final void drawImage(Picture _pic, int _imageNo, int _x, int _y) {
        // Top-left corner at (_x, _y), fully opaque, with 0 pixels of the image left transparent.
        drawImageAlpha(
                _pic.getPixel(_imageNo),
                _x, _y,
                _pic.getWidth(), _pic.getHeight(), DRAW_FULL, 0);
    }

    /**
     * Same placement, blended by _drawMode; DRAW_ADD gives a saturating per-channel sum.
     */
    final void drawImage(Picture _pic, int _imageNo, int _x, int _y, int _drawMode) {
        drawImageAlpha(
                _pic.getPixel(_imageNo),
                _x, _y,
                _pic.getWidth(), _pic.getHeight(), _drawMode, 0);
    }

    //ピクセルの拡大描画
    final void drawScaledImage(Picture _pic, int _imageNo, int _x, int _y, double _scale) {
        // Unlike drawImage, (_x, _y) is the center of the scaled result, because
        // drawScaledImageAlpha centers on the point it receives.
        drawScaledImageAlpha(
                _pic.getPixel(_imageNo),
                _x, _y,
                _pic.getWidth(), _pic.getHeight(), _scale, DRAW_FULL);
    }

    //ピクセルの拡大描画(半透明指定)
    final void drawScaledImage(Picture _pic, int _imageNo, int _x, int _y, double _scale, int _drawMode) {
        // Modes above DRAW_FULL, including DRAW_ADD, draw nothing on this path.
        drawScaledImageAlpha(
                _pic.getPixel(_imageNo),
                _x, _y,
                _pic.getWidth(), _pic.getHeight(), _scale, _drawMode);
    }

    //ピクセルの描画(回転+拡大+半透明)
    final void drawRotScaledImage(Picture _pic, int _imageNo, int _x, int _y, int _rotNo, double _scale, int _drawMode) {
        if (_rotNo >= 360){  _rotNo %= 360; }
        while (_rotNo < 0) { _rotNo += 360; }
        // Scales the prerotated frame chosen as in drawRotImage; its rotated size is passed so the
        // scaled result stays centered on (_x, _y).
        drawScaledImageAlpha(
                _pic.getRotPixel(_imageNo, (_rotNo + 2) / 5 % Picture.rotNum),
                _x, _y,
                _pic.getRotWidth(), _pic.getRotHeight(), _scale, _drawMode);
    }

    final void drawImageCenter(Picture _pic, int _imageNo, int _x, int _y) {
        // Centers the image on (_x, _y); with an even size the extra pixel falls left of the
        // point, e.g. width 16 covers _x - 8 to _x + 7.
        drawImageAlpha(_pic.getPixel(_imageNo),
            _x - (_pic.getWidth() / 2), _y - (_pic.getHeight() / 2),
            _pic.getWidth(), _pic.getHeight(), DRAW_FULL, 0);
    }

    /**
     * Same centering, blended by _drawMode.
     */
    final void drawImageCenter(Picture _pic, int _imageNo, int _x, int _y, int _drawMode) {
        drawImageAlpha(_pic.getPixel(_imageNo),
            _x - (_pic.getWidth() / 2), _y - (_pic.getHeight() / 2),
            _pic.getWidth(), _pic.getHeight(), _drawMode, 0);
    }

    /**
     * Same centering with an optional single-color override cons.
     */
    final void drawImageCenter(Picture _pic, int _imageNo, int _x, int _y, int _drawMode, int cons) {
        drawImageAlpha(_pic.getPixel(_imageNo),
            _x - (_pic.getWidth() / 2), _y - (_pic.getHeight() / 2),
            _pic.getWidth(), _pic.getHeight(), _drawMode, cons);
    }

    //ピクセルを描画 半透明に対応
    private final void drawImageAlpha(int _pix[], int x, int y,
                            int width, int height, int drawMode, int cons) {
        
        // Core routine behind every unscaled image, rotated image and string call; a rectangle
        // fully off screen returns at once. _pix must hold at least width × height pixels in row
        // order.
        if ((x + width < 0) || (y + height < 0) || (x >= scrnWidth) || (y >= scrnHeight)) {
            return;
        }

        // Valid modes are 1 to DRAW_ADD; 0 or a negative value means fully transparent, so nothing
        // is drawn.
        if (drawMode <= 0 || drawMode > DRAW_ADD) {
            return;
        }
        
        // Clipping works in image coordinates: rows _y to _height - 1 and columns _x to _width - 1
        // are drawn, each at screen position (x + column, y + row). Example: x = -5, width 16
        // draws columns 5 to 15 at screen 0 to 10; x = 330 draws columns 0 to 9 at 330 to 339.
        int _x = 0;
        int _y = 0;
        int _width = width;
        int _height = height;

        if (x < 0) _x = -x;
        if (x + width >= scrnWidth) _width = scrnWidth - x;
        
        if (y < 0) _y = -y;
        if (y + height >= scrnHeight) _height = scrnHeight - y;
        int alpha = drawMode;
        int invAlpha = DRAW_FULL - drawMode;

        //drawModeは透明度 DRAW_FULL(16):不透明　0:完全透明

        //描画
        if (cons != 0) {
            // Clearing two low bits per channel lets the >> 1 and >> 2 blend paths shift cons
            // without carrying bits into the next channel.
            cons &= 0xFCFCFC; //consの各色の下位2ビットを落とす
        }
        // Transparency follows the image even when cons is set: only positions where _pix is
        // nonzero receive cons.
        if (drawMode == DRAW_FULL) {
            for(int i=_y; i<_height; i++) {
                // tp1 is where the image's row i starts on screen and tp2 is row i's start in
                // _pix; adding column j indexes both.
                int tp1 = (y + i) * scrnWidth + x;
                int tp2 = i * width;
                for(int j=_x; j<_width; j++) {
                    if (_pix[tp2 + j] != 0) {
                        if (cons == 0) {
                            scrnBuff[bgNo][tp1 + j] = _pix[tp2 + j];
                        } else {
                            scrnBuff[bgNo][tp1 + j] = cons;
                        }
                    }
                }
            }
        } else if (drawMode == DRAW_HALF) {
            for(int i=_y; i<_height; i++) {
                int tp1 = (y + i) * scrnWidth + x;
                int tp2 = i * width;
                for(int j=_x; j<_width; j++) {
                    if (_pix[tp2 + j] != 0) {
                        if (cons == 0) {
                            scrnBuff[bgNo][tp1 + j] = ((scrnBuff[bgNo][tp1 + j] & 0xFEFEFE) >> 1) + (_pix[tp2 + j] >> 1);
                        } else {
                            scrnBuff[bgNo][tp1 + j] = ((scrnBuff[bgNo][tp1 + j] & 0xFEFEFE) >> 1) + (cons >> 1);
                        }
                    }
                }
            }
        } else if (drawMode == DRAW_ADD) {
            for(int i=_y; i<_height; i++) {
                int tp1 = (y + i) * scrnWidth + x;
                int tp2 = i * width;
                for(int j=_x; j<_width; j++) {
                    if (_pix[tp2 + j] != 0) {
                        if (cons == 0) {
                            // Saturating add: each channel is summed in its own variable, so a
                            // carry can't reach a neighbour before the clamp. Example: red 0xC0 +
                            // 0x80 = 0x140, clamped to 0xFF.
                            int r = (scrnBuff[bgNo][tp1 + j] & 0xFF0000) + (_pix[tp2 + j] & 0xFF0000);
                            int g = (scrnBuff[bgNo][tp1 + j] & 0xFF00) + (_pix[tp2 + j] & 0xFF00);
                            int b = (scrnBuff[bgNo][tp1 + j] & 0xFF) + (_pix[tp2 + j] & 0xFF);
                            if (r > 0xFF0000) {
                                r = 0xFF0000;
                            }
                            if (g > 0xFF00) {
                                g = 0xFF00;
                            }
                            if (b > 0xFF) {
                                b = 0xFF;
                            }
                            scrnBuff[bgNo][tp1 + j] = r | g | b;
                        } else {
                            // With a color override, DRAW_ADD uses the half blend instead of the
                            // saturating sum.
                            scrnBuff[bgNo][tp1 + j] = ((scrnBuff[bgNo][tp1 + j] & 0xFEFEFE) >> 1) + (cons >> 1);
                        }
                    }
                }
            }
        } else if (drawMode == DRAW_75) {
            for(int i=_y; i<_height; i++) {
                int tp1 = (y + i) * scrnWidth + x;
                int tp2 = i * width;
                for(int j=_x; j<_width; j++) {
                    if (_pix[tp2 + j] != 0) {
                        if (cons == 0) {
                            // Three quarters image plus one quarter screen, the same split as in
                            // drawBg.
                            scrnBuff[bgNo][tp1 + j] = ((scrnBuff[bgNo][tp1 + j] & 0xFCFCFC) >> 2) + _pix[tp2 + j] - (_pix[tp2 + j] >> 2);
                        } else {
                            scrnBuff[bgNo][tp1 + j] = ((scrnBuff[bgNo][tp1 + j] & 0xFCFCFC) >> 2) + cons - (cons >> 2);
                        }
                    }
                }
            }
        } else if (drawMode == DRAW_25) {
            for(int i=_y; i<_height; i++) {
                int tp1 = (y + i) * scrnWidth + x;
                int tp2 = i * width;
                for(int j=_x; j<_width; j++) {
                    if (_pix[tp2 + j] != 0) {
                        if (cons == 0) {
                            scrnBuff[bgNo][tp1 + j] = scrnBuff[bgNo][tp1 + j] - ((scrnBuff[bgNo][tp1 + j] & 0xFCFCFC) >> 2) + (_pix[tp2 + j] >> 2);
                        } else {
                            scrnBuff[bgNo][tp1 + j] = scrnBuff[bgNo][tp1 + j] - ((scrnBuff[bgNo][tp1 + j] & 0xFCFCFC) >> 2) + (cons >> 2);
                        }
                    }
                }
            }
        } else {
            //αブレンド
            int tp1;
            int tp2;
            int k;
            int color;
            for(int i=_y; i<_height; i++) {
                tp1 = (y + i) * scrnWidth + x;
                tp2 = i * width;
                for(int j=_x; j<_width; j++) {
                    k = tp2 + j;
                    if (_pix[k] != 0) {
                        if (cons == 0) {
                            // Same 16-step blend as drawBg, weighting the image pixel by alpha and
                            // the screen pixel by invAlpha.
                            color  = (((scrnBuff[bgNo][tp1+j] & 0xFF00FF) * invAlpha + (_pix[k] & 0xFF00FF) * alpha) & 0xFF00FF0) | (((scrnBuff[bgNo][tp1+j] & 0x00FF00) * invAlpha + (_pix[k] & 0x00FF00) * alpha) & 0xFF000);
                            scrnBuff[bgNo][tp1+j] = color >> 4;
                        } else {
                            color  = (((scrnBuff[bgNo][tp1+j] & 0xFF00FF) * invAlpha + (cons & 0xFF00FF) * alpha) & 0xFF00FF0) | (((scrnBuff[bgNo][tp1+j] & 0x00FF00) * invAlpha + (cons & 0x00FF00) * alpha) & 0xFF000);
                            scrnBuff[bgNo][tp1+j] = color >> 4;
                        }
                    }
                }
            }
        }
    }

    //ピクセルを拡大して描画 半透明に対応
    private final void drawScaledImageAlpha(int[] imgBuff, int x, int y, int imgWidth, int imgHeight, double scale, int drawMode) {
        // Scaled size is rounded to the nearest pixel, then (x, y) becomes the center. Example: 16
        // × 8 at scale 1.5 gives 24 × 12, drawn from (x - 12, y - 6).
        int _imgWidth  = (int) (imgWidth  * scale + 0.5);
        int _imgHeight = (int) (imgHeight * scale + 0.5);
        int _x = x - _imgWidth / 2;
        int _y = y - _imgHeight / 2;
        if ((_x + _imgWidth < 0) || (_y + _imgHeight < 0) || (_x >= scrnWidth) || (_y >= scrnHeight)) {
            return;
        }

        // Only modes 1 to DRAW_FULL draw here; DRAW_ADD and higher return.
        if (drawMode <= 0 || drawMode > DRAW_FULL) {
            return;
        }

        // Same clipping scheme as drawImageAlpha, but the bounds are in the coordinates of the
        // scaled output rectangle.
        int __x    = 0;
        int __y    = 0;
        int __imgWidth  = _imgWidth;
        int __imgHeight = _imgHeight;
        if (_x < 0) __x = -_x;
        if (_x + _imgWidth >= scrnWidth) __imgWidth = scrnWidth - _x;

        if (_y < 0) __y = -_y;
        if (_y + _imgHeight >= scrnHeight) __imgHeight = scrnHeight - _y;

        int tp1, tp2;
        int x2;
        if (drawMode == DRAW_FULL) {
            for(int i=__y; i<__imgHeight; i++) {
                tp1 = (_y + i) * scrnWidth + _x;
                // Nearest-neighbour sampling: output row i reads source row (int)(i / scale) and
                // column j reads (int)(j / scale). Example at scale 1.5: output column 23 reads
                // source column 15.
                tp2 = (int)(i / scale) * imgWidth;
                for(int j=__x; j<__imgWidth; j++) {
                    x2 = (int)(j / scale);
                    if (imgBuff[tp2 + x2] != 0) {
                        scrnBuff[bgNo][tp1 + j] = imgBuff[tp2 + x2];
                    }
                }
            }
        } else if (drawMode == DRAW_HALF) {
            for(int i=__y; i<__imgHeight; i++) {
                tp1 = (_y + i) * scrnWidth + _x;
                tp2 = (int)(i / scale) * imgWidth;
                for(int j=__x; j<__imgWidth; j++) {
                    x2 = (int)(j / scale);
                    if (imgBuff[tp2 + x2] != 0) {
                        // Average of screen and sampled pixel, as on the unscaled half path.
                        scrnBuff[bgNo][tp1 + j] = ((scrnBuff[bgNo][tp1 + j] & 0xFEFEFE) >> 1) + (imgBuff[tp2 + x2] >> 1);
                    }
                }
            }
        } else if (drawMode == DRAW_25) {
            for(int i=__y; i<__imgHeight; i++) {
                tp1 = (_y + i) * scrnWidth + _x;
                tp2 = (int)(i / scale) * imgWidth;
                for(int j=__x; j<__imgWidth; j++) {
                    x2 = (int)(j / scale);
                    if (imgBuff[tp2 + x2] != 0) {
                        scrnBuff[bgNo][tp1 + j] = scrnBuff[bgNo][tp1 + j] - ((scrnBuff[bgNo][tp1 + j] & 0xFCFCFC) >> 2) + (imgBuff[tp2 + x2] >> 2);
                    }
                }
            }
        } else if (drawMode == DRAW_75) {
            for(int i=__y; i<__imgHeight; i++) {
                tp1 = (_y + i) * scrnWidth + _x;
                tp2 = (int)(i / scale) * imgWidth;
                for(int j=__x; j<__imgWidth; j++) {
                    x2 = (int)(j / scale);
                    if (imgBuff[tp2 + x2] != 0) {
                        scrnBuff[bgNo][tp1 + j] = ((scrnBuff[bgNo][tp1 + j] & 0xFCFCFC) >> 2) + (imgBuff[tp2 + x2] - (imgBuff[tp2 + x2] >> 2));
                    }
                }
            }
        } else {
            //αブレンド
            int alpha = drawMode;
            // General 16-step blend for the remaining modes, using the sampled pixel.
            int invAlpha = DRAW_FULL - drawMode;
            int color;
            for(int i=__y; i<__imgHeight; i++) {
                tp1 = (_y + i) * scrnWidth + _x;
                tp2 = (int)(i / scale) * imgWidth;
                for(int j=__x; j<__imgWidth; j++) {
                    x2 = (int)(j / scale);
                    if (imgBuff[tp2+x2] != 0) {
                        color  = (((scrnBuff[bgNo][tp1+j] & 0xFF00FF) * invAlpha + (imgBuff[tp2+x2] & 0xFF00FF) * alpha) & 0xFF00FF0) | (((scrnBuff[bgNo][tp1+j] & 0x00FF00) * invAlpha + (imgBuff[tp2+x2] & 0x00FF00) * alpha) & 0xFF000);
                        scrnBuff[bgNo][tp1+j] = color >> 4;
                    }
                }
            }

        }
    }

    /**
     * Opaque fill with the top-left corner at (_x, _y); the masked cons is written to every
     * covered pixel.
     */
    final void fillRect(int _x, int _y, int _width, int _height, int cons) {
        fillRectAlpha(_x, _y, _width, _height, cons, DRAW_FULL);
    }

    final void fillRect(int _x, int _y, int _width, int _height, int cons, int _drawMode) {
        fillRectAlpha(_x, _y, _width, _height, cons, _drawMode);
    }

    //四角を塗る
    private final void fillRectAlpha(int x, int y, int width, int height, int cons, int drawMode) {

        // Same screen-rectangle rejection and clipping as drawImageAlpha, with only modes 1 to
        // DRAW_FULL accepted.
        if ((x + width < 0) || (y + height < 0) || (x >= scrnWidth) || (y >= scrnHeight)) {
            return;
        }

        if (drawMode <= 0 || drawMode > DRAW_FULL) {
            return;
        }

        int _x = 0;
        int _y = 0;
        int _width = width;
        int _height = height;

        if (x < 0) _x = -x;
        if (x + width >= scrnWidth) _width = scrnWidth - x;

        if (y < 0) _y = -y;
        if (y + height >= scrnHeight) _height = scrnHeight - y;

        int alpha = drawMode;
        int invAlpha = DRAW_FULL - drawMode;

        //drawModeは透明度 DRAW_FULL(16):不透明　0:完全透明

        //描画
        if (cons != 0) {
            cons &= 0xFCFCFC; //consの各色の下位2ビットを落とす
        }
        // No transparency test here: every clipped pixel is written, so cons 0 paints black.
        if (drawMode == DRAW_FULL) {
            for(int i=_y; i<_height; i++) {
                int tp1 = (y + i) * scrnWidth + x;
                for(int j=_x; j<_width; j++) {
                    scrnBuff[bgNo][tp1 + j] = cons;
                }
            }
        } else if (drawMode == DRAW_HALF) {
            for(int i=_y; i<_height; i++) {
                int tp1 = (y + i) * scrnWidth + x;
                for(int j=_x; j<_width; j++) {
                    scrnBuff[bgNo][tp1 + j] = ((scrnBuff[bgNo][tp1 + j] & 0xFEFEFE) >> 1) + (cons >> 1);
                }
            }
        } else if (drawMode == DRAW_75) {
            for(int i=_y; i<_height; i++) {
                int tp1 = (y + i) * scrnWidth + x;
                for(int j=_x; j<_width; j++) {
                    scrnBuff[bgNo][tp1 + j] = ((scrnBuff[bgNo][tp1 + j] & 0xFCFCFC) >> 2) + (cons - (cons >> 2));
                }
            }
        } else if (drawMode == DRAW_25) {
            for(int i=_y; i<_height; i++) {
                int tp1 = (y + i) * scrnWidth + x;
                for(int j=_x; j<_width; j++) {
                    scrnBuff[bgNo][tp1 + j] = scrnBuff[bgNo][tp1 + j] - ((scrnBuff[bgNo][tp1 + j] & 0xFCFCFC) >> 2) + (cons >> 2);
                }
            }
        } else {
            //αブレンド
            int tp1;
            int color2;
            for(int i=_y; i<_height; i++) {
                tp1 = (y + i) * scrnWidth + x;
                for(int j=_x; j<_width; j++) {
                    // Pulls each pixel toward cons by drawMode sixteenths. Example: mode 5 over
                    // black with cons red 0xFC gives 0xFC × 5 / 16 = 1260 / 16, kept as 0x4E.
                    color2  = (((scrnBuff[bgNo][tp1+j] & 0xFF00FF) * invAlpha + (cons & 0xFF00FF) * alpha) & 0xFF00FF0) | (((scrnBuff[bgNo][tp1+j] & 0x00FF00) * invAlpha + (cons & 0x00FF00) * alpha) & 0xFF000);
                    scrnBuff[bgNo][tp1+j] = color2 >> 4;
                }
            }
        }
    }

    /**
     * Outline only, with the same coordinates as fillRect.
     */
    final void drawRect(int _x, int _y, int _width, int _height, int cons) {
        drawRectAlpha(_x, _y, _width, _height, cons, DRAW_FULL);
    }

    final void drawRect(int _x, int _y, int _width, int _height, int cons, int _drawMode) {
        drawRectAlpha(_x, _y, _width, _height, cons, _drawMode);
    }

    //四角の枠を描く
    private final void drawRectAlpha(int x, int y, int width, int height, int cons, int drawMode) {

        // Off-screen rectangles and modes outside 1 to DRAW_FULL draw nothing.
        if ((x + width <= 0) || (y + height < 0) || (x >= scrnWidth) || (y >= scrnHeight)) {
            return;
        }

        if (drawMode <= 0 || drawMode > DRAW_FULL) {
            return;
        }

        int _x = 0;
        int _y = 0;
        int _width = width;
        int _height = height;

        // The outline follows the clipped bounds: when the box crosses a screen edge, the top,
        // bottom or side line is drawn along that edge, so a partly visible box still shows a
        // closed outline.
        if (x < 0) _x = -x;
        if (x + width >= scrnWidth) _width = scrnWidth - x;

        if (y < 0) _y = -y;
        if (y + height >= scrnHeight) _height = scrnHeight - y;

        int alpha = drawMode;
        int invAlpha = DRAW_FULL - drawMode;

        //drawModeは透明度 DRAW_FULL(16):不透明　0:完全透明

        //描画
        int color2;
        if (cons != 0) {
            cons &= 0xFCFCFC; //consの各色の下位2ビットを落とす
        }
        if (drawMode == DRAW_FULL) {
            for(int i=_y; i<_height; i++) {
                // The first and last clipped rows get a full line; rows between them get only
                // their two end pixels.
                int tp1 = (y + i) * scrnWidth + x;
                //塗る範囲の始まりと終わり時
                if (i == _y || i == _height - 1) {
                    //線を引く
                    for(int j=_x; j<_width; j++) {
                        scrnBuff[bgNo][tp1 + j] = cons;
                    }
                } else {
                    //枠全体の両端
                    scrnBuff[bgNo][tp1 + _x] = cons;
                    // _width - 1 is the last drawn column in image coordinates, so tp1 + _width -
                    // 1 is the right edge on screen.
                    scrnBuff[bgNo][tp1 + _width - 1] = cons;
                }
            }
        } else if (drawMode == DRAW_HALF) {
            for(int i=_y; i<_height; i++) {
                int tp1 = (y + i) * scrnWidth + x;
                if (i == _y || i == _height - 1) {
                    //線を引く
                    for(int j=_x; j<_width; j++) {
                        scrnBuff[bgNo][tp1 + j] = ((scrnBuff[bgNo][tp1 + j] & 0xFEFEFE) >> 1) + (cons >> 1);
                    }
                } else {
                    //枠全体の両端
                    scrnBuff[bgNo][tp1 + _x] = ((scrnBuff[bgNo][tp1 + _x] & 0xFEFEFE) >> 1) + (cons >> 1);
                    scrnBuff[bgNo][tp1 + _width - 1]= ((scrnBuff[bgNo][tp1 + _width - 1] & 0xFEFEFE) >> 1) + (cons >> 1);
                }
            }
        } else if (drawMode == DRAW_75) {
            for(int i=_y; i<_height; i++) {
                int tp1 = (y + i) * scrnWidth + x;
                if (i == _y || i == _height - 1) {
                    //線を引く
                    for(int j=_x; j<_width; j++) {
                        scrnBuff[bgNo][tp1 + j] = ((scrnBuff[bgNo][tp1 + j] & 0xFCFCFC) >> 2) + (cons - (cons >> 2));
                    }
                } else {
                    //枠全体の両端
                    scrnBuff[bgNo][tp1 + _x] = ((scrnBuff[bgNo][tp1 + _x] & 0xFCFCFC) >> 2) + (cons - (cons >> 2));
                    scrnBuff[bgNo][tp1 + _width - 1]= ((scrnBuff[bgNo][tp1 + _width - 1] & 0xFCFCFC) >> 2) + (cons - (cons >> 2));
                }
            }
        } else if (drawMode == DRAW_25) {
            for(int i=_y; i<_height; i++) {
                int tp1 = (y + i) * scrnWidth + x;
                if (i == _y || i == _height - 1) {
                    //線を引く
                    for(int j=_x; j<_width; j++) {
                        scrnBuff[bgNo][tp1 + j] = scrnBuff[bgNo][tp1 + j] - ((scrnBuff[bgNo][tp1 + j] & 0xFCFCFC) >> 2) + (cons >> 2);
                    }
                } else {
                    //枠全体の両端
                    scrnBuff[bgNo][tp1 + _x] = scrnBuff[bgNo][tp1 + _x] - ((scrnBuff[bgNo][tp1 + _x] & 0xFCFCFC) >> 2) + (cons >> 2);
                    scrnBuff[bgNo][tp1 + _width - 1]= scrnBuff[bgNo][tp1 + _width - 1] - ((scrnBuff[bgNo][tp1 + _width - 1] & 0xFCFCFC) >> 2) + (cons >> 2);
                }
            }
        } else {
            //αブレンド
            for(int i=_y; i<_height; i++) {
                int tp1 = (y + i) * scrnWidth + x;
                //線を引く範囲の始点と終点
                if (i == _y || i == _height - 1) {
                    //線を引く
                    for(int j=_x; j<_width; j++) {
                        // Same 16-step blend as fillRect, applied along the top and bottom lines
                        // and then the two sides.
                        color2  = (((scrnBuff[bgNo][tp1+j] & 0xFF00FF) * invAlpha + (cons & 0xFF00FF) * alpha) & 0xFF00FF0) | (((scrnBuff[bgNo][tp1+j] & 0x00FF00) * invAlpha + (cons & 0x00FF00) * alpha) & 0xFF000);
                        scrnBuff[bgNo][tp1+j] = color2 >> 4;
                    }
                } else {
                    //枠全体の両端
                    color2  = (((scrnBuff[bgNo][tp1+_x] & 0xFF00FF) * invAlpha + (cons & 0xFF00FF) * alpha) & 0xFF00FF0) | (((scrnBuff[bgNo][tp1+_x] & 0x00FF00) * invAlpha + (cons & 0x00FF00) * alpha) & 0xFF000);
                    scrnBuff[bgNo][tp1+_x] = color2 >> 4;
                    color2  = (((scrnBuff[bgNo][tp1 + _width - 1] & 0xFF00FF) * invAlpha + (cons & 0xFF00FF) * alpha) & 0xFF00FF0) | (((scrnBuff[bgNo][tp1 + _width - 1] & 0x00FF00) * invAlpha + (cons & 0x00FF00) * alpha) & 0xFF000);
                    scrnBuff[bgNo][tp1 + _width - 1] = color2 >> 4;
                }
            }

        }
    }

    //ピクセル単位の描画
    final void drawPixels(int x[], int y[], int k[], int n) {
        // No clipping: each x[i] must be 0 to scrnWidth - 1 and each y[i] 0 to scrnHeight - 1, and
        // all three arrays need at least n entries; n of 0 or less draws nothing.
        for (int i = 0; i < n; i++) {
            scrnBuff[bgNo][y[i] * scrnWidth + x[i]] = k[i];
        }
    }

    //シューティング用x方向ラスタースクロール
    final void rasterScroll(int y, int scrollX) {
        // Rotates row y left by _scrollX pixels with wraparound; a negative scrollX becomes
        // scrnWidth + scrollX. Example: scrollX = -10 gives 330, which moves every pixel 10 to the
        // right.
        int _scrollX = scrollX < 0 ? scrnWidth + scrollX :  scrollX;
        // Amounts below -scrnWidth or at least scrnWidth leave the row untouched; y is not checked
        // and must be a valid row.
        if (_scrollX < 0 || _scrollX >= scrnWidth) {
            return;
        }
        int tp = y * scrnWidth;
        // Saves the pixels that would be overwritten, shifts the rest left, then writes the saved
        // ones at the end of the row.
        for (int i = 0; i < _scrollX; i++) {
            lineBuff[i] = scrnBuff[bgNo][tp + i];
        }
        for (int i = 0; i < scrnWidth - _scrollX; i++) {
            scrnBuff[bgNo][tp + i] = scrnBuff[bgNo][tp + _scrollX + i];
        }
        for (int i = 0; i < _scrollX; i++) {
            scrnBuff[bgNo][tp + scrnWidth - _scrollX + i] = lineBuff[i];
        }
    }

    /**
     * Each character's code is used directly as the glyph image number, and glyphs go at fixed
     * steps of the font width from (_x, _y). Example: width 8 puts the third character at _x + 16.
     */
    final void drawString(Picture _pic, int _x, int _y, String string, int _drawMode, int cons) { //文字列の表示
        int width  = _pic.getWidth();
        int height = _pic.getHeight();
        for(int i=0; i<string.length(); i++) {
            drawImageAlpha(_pic.getPixel(string.charAt(i)),
                _x + (width * i), _y,
                width, height, _drawMode, cons);
        }
    }

    /**
     * Same layout without a color override.
     */
    final void drawString(Picture _pic, int _x, int _y, String string, int _drawMode) { //文字列の表示
        int width  = _pic.getWidth();
        int height = _pic.getHeight();
        for(int i=0; i<string.length(); i++) {
            drawImageAlpha(_pic.getPixel(string.charAt(i)),
                _x + (width * i), _y,
                width, height, _drawMode, 0);
        }
    }

    /**
     * scaledWidth is the whole string's scaled width, and glyph i is centered at _x - scaledWidth
     * / 2 + (i + 0.5) × width × _rate. Example: three 8-pixel glyphs at rate 2 give scaledWidth 48
     * and centers at _x - 16, _x and _x + 16.
     */
    final void drawScaledString(Picture _pic, int _x, int _y, String string, double _rate, int _drawMode) { //拡大された文字列の表示
        int width  = _pic.getWidth();
        double scaledWidth = (int)(string.length() * width * _rate);
        // drawScaledImage also centers vertically, so each glyph's center lands at _y - height /
        // 2.
        int height = (int)(_pic.getHeight() * _rate);
        for(int i=0; i<string.length(); i++) {
            drawScaledImage(_pic, string.charAt(i), (int)(_x - (scaledWidth / 2) + ((i + .5) * width * _rate)), _y - (height / 2), _rate, _drawMode);
        }
    }

    /**
     * Centers the string on (_x, _y): the total width is length × glyph width, halved with integer
     * division. Example: 5 glyphs of width 8 start at _x - 20.
     */
    final void drawStringCenter(Picture _pic, int _x, int _y, String string, int _drawMode, int cons) { //文字列の中心揃えの表示
        int width  = _pic.getWidth();
        int height = _pic.getHeight();
        int stringWidth = string.length() * width;
        for(int i=0; i<string.length(); i++) {
            drawImageAlpha(_pic.getPixel(string.charAt(i)),
                _x - (stringWidth / 2) + (width * i), _y - (height / 2), width, height, _drawMode, cons);
        }
    }

    /**
     * Same centering without a color override.
     */
    final void drawStringCenter(Picture _pic, int _x, int _y, String string, int _drawMode) { //文字列の中心揃えの表示
        int width  = _pic.getWidth();
        int height = _pic.getHeight();
        int stringWidth = string.length() * width;
        for(int i=0; i<string.length(); i++) {
            drawImageAlpha(_pic.getPixel(string.charAt(i)),
                _x + (width * i) - (stringWidth / 2), _y - (height / 2), width, height, _drawMode, 0);
        }
    }

    //x軸方向の線を引く
    final void drawLineX(int _x1, int _x2, int _y, int cons, int _drawMode) {
        // Rows off the screen draw nothing.
        if ((_y < 0) || (_y >= scrnHeight)) {
            return;
        }
        if (_x1 > _x2) {
            return;
        }
        // Ends are clamped to the screen and the loop stops before x2, so the segment covers _x1
        // to _x2 - 1; _x1 == _x2 draws nothing.
        int x1 = _x1 < 0 ? 0 : _x1;
        int x2 = _x2 >= scrnWidth ? scrnWidth : _x2;
        // Any mode other than DRAW_FULL, DRAW_HALF, DRAW_75 and DRAW_25 goes to the 16-step blend
        // branch.
        if (_drawMode == DRAW_FULL) {
            for(int x=x1; x<x2; x++) {
                scrnBuff[bgNo][_y * scrnWidth + x] = cons;
            }
        } else if (_drawMode == DRAW_HALF) {
            for(int x=x1; x<x2; x++) {
                scrnBuff[bgNo][_y * scrnWidth + x] = ((scrnBuff[bgNo][_y * scrnWidth + x] & 0xFEFEFE) >> 1) + (cons >> 1);
            }
        } else if (_drawMode == DRAW_75) {
            for(int x=x1; x<x2; x++) {
                scrnBuff[bgNo][_y * scrnWidth + x] = ((scrnBuff[bgNo][_y * scrnWidth + x] & 0xFCFCFC) >> 2) + (cons - (cons >> 2));
            }
        } else if (_drawMode == DRAW_25) {
            for(int x=x1; x<x2; x++) {
                scrnBuff[bgNo][_y * scrnWidth + x] = scrnBuff[bgNo][_y * scrnWidth + x] - ((scrnBuff[bgNo][_y * scrnWidth + x] & 0xFCFCFC) >> 2) + (cons >> 2);
            }
        } else {
            //αブレンド
            int invAlpha = DRAW_FULL - _drawMode;
            for(int x=x1; x<x2; x++) {
                int color= (((scrnBuff[bgNo][_y*scrnWidth+x] & 0xFF00FF) * invAlpha + (cons & 0xFF00FF) * _drawMode) & 0xFF00FF0)
                         | (((scrnBuff[bgNo][_y*scrnWidth+x] & 0x00FF00) * invAlpha + (cons & 0x00FF00) * _drawMode) & 0xFF000);
                scrnBuff[bgNo][_y*scrnWidth+x] = color >> 4;
            }
        }
    }

    //y軸方向の線を引く
    final void drawLineY(int _x, int _y1, int _y2, int cons, int _drawMode) {
        // Column counterpart of drawLineX: rows _y1 to _y2 - 1 of column _x, clamped to the
        // screen.
        if ((_x < 0) || (_x >= scrnWidth)) {
            return;
        }
        if (_y1 > _y2) {
            return;
        }
        int y1 = _y1 < 0 ? 0 : _y1;
        int y2 = _y2 >= scrnHeight ? scrnHeight : _y2;
        if (_drawMode == DRAW_FULL) {
            for(int y=y1; y<y2; y++) {
                scrnBuff[bgNo][y * scrnWidth + _x] = cons;
            }
        } else if (_drawMode == DRAW_HALF) {
            for(int y=y1; y<y2; y++) {
                scrnBuff[bgNo][y * scrnWidth + _x] = ((scrnBuff[bgNo][y * scrnWidth + _x] & 0xFEFEFE) >> 1) + (cons >> 1);
            }
        } else if (_drawMode == DRAW_75) {
            for(int y=y1; y<y2; y++) {
                scrnBuff[bgNo][y * scrnWidth + _x] = ((scrnBuff[bgNo][y * scrnWidth + _x] & 0xFCFCFC) >> 2) + (cons - (cons >> 2));
            }
        } else if (_drawMode == DRAW_25) {
            for(int y=y1; y<y2; y++) {
                scrnBuff[bgNo][y * scrnWidth + _x] = scrnBuff[bgNo][y * scrnWidth + _x] - ((scrnBuff[bgNo][y * scrnWidth + _x] & 0xFCFCFC) >> 2) + (cons >> 2);
            }
        } else {
            //αブレンド
            int invAlpha = DRAW_FULL - _drawMode;
            for(int y=y1; y<y2; y++) {
                int color= (((scrnBuff[bgNo][y*scrnWidth+_x] & 0xFF00FF) * invAlpha + (cons & 0xFF00FF) * _drawMode) & 0xFF00FF0)
                         | (((scrnBuff[bgNo][y*scrnWidth+_x] & 0x00FF00) * invAlpha + (cons & 0x00FF00) * _drawMode) & 0xFF000);
                scrnBuff[bgNo][y*scrnWidth+_x] = color >> 4;
            }
        }
    }

    final void drawLine16(int x1, int y1, int x2, int y2, int cons) { //任意の位置に直線を引く
        // Outcode bits per endpoint: 1 left of, 2 right of, 4 above and 8 below the screen.
        int code1 = 0;
        int code2 = 0;

        if(x1 < 0){ code1 |= 1;}
        if(x1 >= scrnWidth){ code1 |= 2;}
        if(y1 < 0){ code1 |= 4;}
        if(y1 >= scrnHeight){ code1 |= 8;}
        if(x2 < 0){ code2 |= 1;}
        if(x2 >= scrnWidth){ code2 |= 2;}
        if(y2 < 0){ code2 |= 4;}
        if(y2 >= scrnHeight){ code2 |= 8;}

        //両端が同じ側の画面外にあれば描画しない
        if ((code1 & code2) != 0) {
            return;
        }

        // Lines that survive the test may still cross or miss the screen; drawline's per-pixel
        // bounds test handles them.
        drawline(x1<<16, y1<<16, x2<<16, y2<<16, cons);//16.16固定小数点にして渡す
    }

    //アンチエイリアス付きの線をひく(座標は16.16固定小数点)
    private final void drawline(int pix_sx, int pix_sy, int pix_ex, int pix_ey, int cons) { //線分

        // Step counts come from the integer parts; the loop runs along the longer axis, one pixel
        // per step.
        int dx = Math.abs((pix_ex >> 16) - (pix_sx >> 16));
        int dy = Math.abs((pix_ey >> 16) - (pix_sy >> 16));

        if(dx < dy){
            if(dy == 0){
                ++dy; //0除算用予防策
            }
            // Per-step advance of x in 16.16 fixed point. Example: from (0, 0) to (3, 10), dis_x =
            // (3 << 16) / 10 = 19660, about 0.3 pixel per row.
            int dis_x = (pix_ex - pix_sx) / dy;//間隔
            // Shifting by 31 spreads the sign bit, giving -1 for a negative difference and 0
            // otherwise; OR-ing 1 turns these into -1 and 1.
            int iy = (pix_ey - pix_sy) >> 31 | 1;//1か-1かを決める
            int y = pix_sy >> 16;

            // Covers rows from the start row up to, but not including, the end row.
            for (int i = 0; i < dy; i++) {
                int x = pix_sx >> 16;
                // Bounds stop one short of the right and bottom edges because each step also
                // writes the neighbouring pixel.
                if (x >= 0 && x < scrnWidth - 1 && y >= 0 && y < scrnHeight - 1) {
                    int tp1 = y * scrnWidth + x;
                    //小数部分から線の濃さを決める
                    int alpha = pix_sx >> 8 & 0xFF;
                    // alpha is the top 8 bits of x's fraction. At fraction 0 the left pixel takes
                    // nearly all of cons and the right pixel keeps its color; at 0.75 (alpha 192)
                    // the right pixel gets about three quarters of cons.
                    scrnBuff[bgNo][tp1] = calcPixelColor(scrnBuff[bgNo][tp1], cons, alpha);//左
                    scrnBuff[bgNo][tp1 + 1] = calcPixelColor(scrnBuff[bgNo][tp1 + 1], cons, 255 - alpha);//右
                }
                pix_sx += dis_x;
                y += iy;
            }
            return;
        }
        //x軸方向のほうが移動値が大きい
        if(dx == 0){
            ++dx; //0除算用予防策
        }
        // Same scheme with the axes swapped: y advances by dis_y per column and the coverage is
        // split between the pixel and the one below it. When both ends share a pixel, dx was
        // raised to 1, so one step is drawn at the start point.
        int dis_y = (pix_ey - pix_sy) / dx;//間隔
        int ix = (pix_ex - pix_sx) >> 31 | 1;//1か-1かを決める
        int x = pix_sx >> 16;

        for (int i = 0; i < dx; i++) {
            int y = pix_sy >> 16;
            if (y >= 0 && y < scrnHeight - 1 && x >= 0 && x < scrnWidth - 1) {
                int tp1 = y * scrnWidth + x;
                //小数部分から線の濃さを決める
                int alpha = pix_sy >> 8 & 0xFF;
                scrnBuff[bgNo][tp1] = calcPixelColor(scrnBuff[bgNo][tp1], cons, alpha);//上
                // tp1 + scrnWidth is the pixel directly below, which the bounds check keeps inside
                // the buffer.
                scrnBuff[bgNo][tp1 + scrnWidth] = calcPixelColor(scrnBuff[bgNo][tp1 + scrnWidth], cons, 255 - alpha);//下
            }
            x += ix;
            pix_sy += dis_y;
        }
    }

    private static final int calcPixelColor(int pixcel, int cons, int alpha0) {
        // Mixes pixel and cons per channel with weights alpha0 and 255 - alpha0, then divides by
        // 256. Each weighted sum spans eight bits above its channel; the masks keep those upper
        // bytes and the shift by 8 moves them back, dropping blue's low byte. Example: red 0 under
        // cons red 0xFF with alpha0 64 gives 255 × 191 = 0xBE41, so red becomes 0xBE.
        int r = (0xFF0000 & pixcel) * alpha0 + (0xFF0000 & cons) * (255 - alpha0);
        int g = (0x00FF00 & pixcel) * alpha0 + (0x00FF00 & cons) * (255 - alpha0);
        int b = (0x0000FF & pixcel) * alpha0 + (0x0000FF & cons) * (255 - alpha0);
        return ((r & 0xFF000000) | (g & 0xFF0000) | b) >> 8;
    }

    //画像をインターフェースに突き渡す準備
    public final void startProduction(ImageConsumer ic) {
        // Every later setPixels call uses this color model.
        colorModel = new DirectColorModel(24, 0xff0000, 0x00ff00, 0x0000ff);
        // Only the latest consumer is kept; updateScreen writes to it directly.
        imageConsumer = ic;
        // The announced size matches what updateScreen sends: doubled for MODE_DBL and MODE_SCN.
        switch (scrnMode) {
            case MODE_NML:
                imageConsumer.setDimensions(scrnWidth, scrnHeight);
                break;
            case MODE_DBL:
                imageConsumer.setDimensions(scrnWidth * 2, scrnHeight * 2);
                break;
            case MODE_SCN:
                imageConsumer.setDimensions(scrnWidth * 2, scrnHeight * 2);
                break;
        }
        imageConsumer.setColorModel(colorModel);
        // Hints describe the delivery: one setPixels call covers the frame top-down in complete
        // scanlines.
        imageConsumer.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES
                | ImageConsumer.SINGLEPASS | ImageConsumer.SINGLEFRAME);
        // From here on updateScreen delivers frames.
        isStart = true;
    }

    //とくにする必要はない
    public final void addConsumer(ImageConsumer imageconsumer) {
        // Consumers are only taken through startProduction; this prints a trace line.
        System.out.println("!addConsumer");
        return;
    }

    //とくにする必要はない
    public final boolean isConsumer(ImageConsumer imageconsumer) {
        System.out.println("!isConsumer");
        return false;
    }

    //これも
    public final void removeConsumer(ImageConsumer imageconsumer) {
        System.out.println("!removeConsumer");
        return;
    }

    //これも不要
    public final void requestTopDownLeftRightResend(ImageConsumer imageconsumer) {
        System.out.println("!requestTopDownLeftRightResend");
        return;
    }

    /**
     * paint, repaint and update all redraw buffer 0 through the constructor's Graphics, without
     * using the argument.
     */
    public final void paint(Graphics g) {
        drawScreen();
    }

    public final void repaint() {
        drawScreen();
    }

    public final void update(Graphics g) {
        drawScreen();
    }

    /**
     * Single entry point for the three repaint methods.
     */
    private final void drawScreen() {
        updateScreen();
    }
}
