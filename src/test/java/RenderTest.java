/*
 * Exercises Render and Picture together on a 340 by 364 screen held in a BufferedImage, comparing
 * pixels read back after updateScreen against colours worked out by hand. A fresh sheet and Render
 * are built before each test. The sheet is written as a PNG into a temporary folder and loaded
 * through Picture, so the alpha cut-off and channel masking apply just as they do in the program.
 * Most tests draw, flush through area or at, then check single pixels or whole blocks.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives Render and Picture as the program joins them: a Render on a BufferedImage's Graphics,
 * read back after updateScreen.
 */
class RenderTest {

    /**
     * Every channel already has its low two bits clear, so Picture's 0xFCFCFC mask leaves it
     * unchanged and it can be compared exactly.
     */
    static final int C = 0x0080FC;      // cell 0 of the sheet
    /**
     * The second colour for blend checks: mixing it half and half with C gives 0x40607E, that is
     * (0x00+0x80)/2, (0x80+0x40)/2 and (0xFC+0x00)/2.
     */
    static final int BG = 0x804000;

    /**
     * JUnit supplies a new empty folder for each test, so each test's PNG files start from
     * nothing.
     */
    @TempDir
    Path dir;
    Picture pic;
    BufferedImage screen;
    Render render;

    /**
     * An 8x8 sheet of 4 x 2 cells: 0 all C; 1 one colour with alpha 0x7F, 0x80 and 0xFF in its top
     * row; 2 one red pixel in its top left corner; n >= 3 all red n * 4.
     */
    @BeforeEach
    void sheet() throws IOException {
        // 32 by 16 pixels with 8 by 8 cells gives 4 columns and 2 rows, which are cells 0 to 7.
        BufferedImage image = new BufferedImage(32, 16, BufferedImage.TYPE_INT_ARGB);
        for (int n = 0; n < 8; n++) {
            for (int i = 0; i < 64; i++) {
                // Cell 2 starts fully transparent and only gets its one pixel below; for n of 3 or
                // more, n << 18 puts n * 4 in the red byte.
                int argb = n == 0 ? 0xFF000000 | C : n == 1 ? 0xFF133457 : n == 2 ? 0 : 0xFF000000 | n << 18;
                image.setRGB(n % 4 * 8 + i % 8, n / 4 * 8 + i / 8, argb);
            }
        }
        // Pixels 0 to 2 of cell 1's top row: alpha 0x7F is under 128 and becomes 0, while 0x80 and
        // 0xFF keep 0x133457 masked to 0x103454.
        image.setRGB(8, 0, 0x7F133457);
        image.setRGB(9, 0, 0x80133457);
        // x 16 is the first column of cell 2, so this is that cell's top left pixel.
        image.setRGB(16, 0, 0xFFFC0000);
        pic = load(image, 8);
        render(Render.MODE_NML);
    }

    Picture load(BufferedImage _image, int _size) throws IOException {
        File file = dir.resolve(_size + ".png").toFile();
        ImageIO.write(_image, "png", file);
        return new Picture(file.getPath(), _size, _size);
    }

    void render(int _mode) {
        // Twice 340 by 364, large enough for the doubled output modes as well as the normal one.
        screen = new BufferedImage(680, 728, BufferedImage.TYPE_INT_RGB);
        render = new Render(screen.getGraphics(), _mode);
    }

    /** RGB of a screen area; the first frame shows from the second updateScreen on. */
    int[] area(int _x, int _y, int _w, int _h) {
        // The first call only readies the frame, so a single call would read back the frame drawn
        // before it.
        render.updateScreen();
        render.updateScreen();
        // Only the low 24 bits are kept, so the values compare directly with 0xRRGGBB constants.
        return Arrays.stream(screen.getRGB(_x, _y, _w, _h, null, 0, _w)).map(p -> p & 0xFFFFFF).toArray();
    }

    int at(int _x, int _y) {
        return area(_x, _y, 1, 1)[0];
    }

    @Test
    void showsBufferZeroInEachOutputMode() {
        // Normal mode maps one buffer pixel to one screen pixel; paint must not disturb that.
        render.fillRect(10, 10, 1, 1, C);
        render.paint(null);
        assertEquals(C, at(10, 10));
        assertEquals(0, at(11, 10));
        render(Render.MODE_DBL);
        render.fillRect(10, 10, 1, 1, C);
        render.update(null);
        render.repaint();
        // MODE_DBL shows buffer pixel (10,10) as the 2 by 2 block from (20,20).
        assertArrayEquals(new int[] {C, C, C, C}, area(20, 20, 2, 2));
        assertEquals(0, at(22, 20));
        render(Render.MODE_SCN);
        render.fillRect(10, 10, 1, 1, C);
        // MODE_SCN doubles the width but fills only the even screen row, so (20,21) stays black.
        assertEquals(C, at(20, 20));
        assertEquals(C, at(21, 20));
        assertEquals(0, at(20, 21));
    }

    @Test
    void layersAreDrawnApartWipedAndFilled() {
        // Drawing goes to layer 1, which the screen does not show until drawBg copies it across.
        render.setBgNo(1);
        render.fillRect(0, 0, 5, 5, C);
        assertEquals(0, at(2, 2));
        render.drawBg(1);
        assertEquals(C, at(2, 2));
        render.clear(BG);
        render.setBgNo();
        render.drawBg(1);
        assertEquals(BG, at(100, 100));
        // init wipes every layer, so the later drawBg(1) has only black to copy.
        render.init();
        assertEquals(0, at(100, 100));
        render.drawBg(1);
        assertEquals(0, at(100, 100));
    }

    @Test
    void drawBgCopiesWholeOrBlendsSkippingZero() {
        render.clear(BG);
        render.setBgNo(2);
        render.fillRect(0, 0, 1, 1, C);
        render.setBgNo(0);
        // Modes 0 and 21 are expected to draw nothing.
        render.drawBg(2, 0);
        render.drawBg(2, 21);
        assertEquals(BG, at(0, 0));
        render.drawBg(2, Render.DRAW_ADD);
        // The ADD result here is C and BG mixed half and half, and it appears only where layer 2
        // is non-zero, so (1,0) keeps BG.
        assertEquals(0x40607E, at(0, 0));
        assertEquals(BG, at(1, 0));
        render.drawBg(2, Render.DRAW_FULL);
        assertEquals(C, at(0, 0));
        // With no mode the whole layer is copied, zeros included, so the BG at (1,0) is
        // overwritten with black.
        render.drawBg(2);
        assertEquals(0, at(1, 0));
    }

    @Test
    void fadeOutDropsEachChannelByTwoDownToZero() {
        // Red 0x80 is 128, and 64 steps of 2 bring it to 0; this fade plus the 63 in the loop make
        // those 64.
        render.clear(0x80030A);
        render.fadeOut();
        assertEquals(0x7E0008, at(0, 0));
        for (int i = 0; i < 63; i++) {
            render.fadeOut();
        }
        assertEquals(0, at(0, 0));
    }

    @Test
    void pictureCutsCellsInOrderWithTransparencyAndMasking() {
        assertEquals(8, pic.getWidth());
        assertEquals(8, pic.getHeight());
        assertEquals(C, pic.getPixel(0)[63]);
        assertEquals(0, pic.getPixel(1)[0]);
        assertEquals(0x103454, pic.getPixel(1)[1]);
        assertEquals(0x103454, pic.getPixel(1)[2]);
        // Cell 2's transparent pixels read as 0 and its one red pixel keeps 0xFC.
        assertEquals(0xFC0000, pic.getPixel(2)[0]);
        assertEquals(0, pic.getPixel(2)[1]);
        // Cell 5 is at column 1, row 1; its red byte is 20, which equals 5 << 2, so after the
        // shift it stays 5 << 18.
        assertEquals(5 << 18, pic.getPixel(5)[0]);
        assertThrows(IOException.class, () -> new Picture(dir.resolve("none.png").toString(), 8, 8));
    }

    @Test
    void drawImageAtCornerOrCentreWithSilhouette() {
        render.drawImage(pic, 2, 10, 20);
        assertEquals(0xFC0000, at(10, 20));
        assertEquals(0, at(11, 20));
        // Centring an 8 by 8 cell on (50,50) covers 46 to 53 on both axes.
        render.drawImageCenter(pic, 0, 50, 50);
        assertEquals(C, at(46, 46));
        assertEquals(C, at(53, 53));
        assertEquals(0, at(54, 53));
        render.drawImageCenter(pic, 2, 100, 100, Render.DRAW_FULL, 0x1234FF);
        // The silhouette colour 0x1234FF is masked to 0x1034FC and painted only over the cell's
        // non-zero pixel.
        assertEquals(0x1034FC, at(96, 96));
        assertEquals(0, at(97, 96));
    }

    @Test
    void drawImageAddClampsEachChannel() {
        render.clear(0x80C008);
        render.drawImage(pic, 0, 0, 0, Render.DRAW_ADD);
        // Channels add with a ceiling: green 0xC0+0x80 and blue 0x08+0xFC both go past 0xFF, so
        // both stop at 0xFF.
        assertEquals(0x80FFFF, at(0, 0));
        render.drawImageCenter(pic, 0, 100, 100, Render.DRAW_ADD, C);
        // 0x40A082 is the half and half mix of 0x80C008 and the silhouette colour C.
        assertEquals(0x40A082, at(100, 100));
    }

    @Test
    void drawRotImageTurnsClockwiseToTheNearestFiveDegrees() throws IOException {
        // At angle 0 the 12 by 12 frame starts 6 before the centre, and its 2 pixel margin puts
        // the corner at (96,96).
        render.drawRotImage(pic, 2, 100, 100, 0);
        assertEquals(0xFC0000, at(96, 96));
        for (int angle : new int[] {90, 450, -270}) {
            render.clear(0);
            render.drawRotImage(pic, 2, 100, 100, angle, Render.DRAW_FULL);
            // Turning 90 degrees clockwise carries the top left pixel to the top right at
            // 94+9=103; 450 and -270 give the same angle.
            assertEquals(0xFC0000, at(103, 96), "angle " + angle);
            assertEquals(0, at(96, 96));
        }
        BufferedImage square = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        square.getGraphics().fillRect(0, 0, 32, 32);
        Picture big = load(square, 32);
        render.clear(0);
        // A 32 square turned 5 degrees must look different from angle 0, which shows a real turned
        // frame is used.
        render.drawRotImage(big, 0, 100, 100, 5);
        int[] five = area(70, 70, 60, 60);
        render.clear(0);
        render.drawRotImage(big, 0, 100, 100, 0);
        assertFalse(Arrays.equals(five, area(70, 70, 60, 60)));
        for (int angle : new int[] {3, 7}) {
            render.clear(0);
            // Angles 3 and 7 both round to the 5 degree frame.
            render.drawRotImage(big, 0, 100, 100, angle, Render.DRAW_FULL, 0);
            assertArrayEquals(five, area(70, 70, 60, 60), "angle " + angle);
        }
        render.clear(0);
        // 358 rounds to 360, which is the same as 0, so the upright frame is drawn.
        render.drawRotImage(pic, 0, 100, 100, 358);
        assertEquals(C, at(96, 96));
        assertEquals(0, at(95, 96));
    }

    @Test
    void pictureFramesHoldTheCellAtAnyAngle() {
        // The cell's diagonal is sqrt(8*8+8*8), about 11.31, which rounds up to 12.
        assertEquals(12, pic.getRotWidth());
        assertEquals(12, pic.getRotHeight());
        int[] upright = pic.getRotPixel(2, 0);
        assertEquals(0xFC0000, upright[2 * 12 + 2]);
        // Frames 18, 36 and 54 are 90, 180 and 270 degrees; the pixel moves to each corner of the
        // inner 8 by 8 area in turn.
        assertEquals(0xFC0000, pic.getRotPixel(2, 18)[2 * 12 + 9]);
        assertEquals(0xFC0000, pic.getRotPixel(2, 36)[9 * 12 + 9]);
        assertEquals(0xFC0000, pic.getRotPixel(2, 54)[9 * 12 + 2]);
        // At frame 9, which is 45 degrees, (1,5) maps back to source (0,6) inside the cell, while
        // at 0 degrees it maps to sx -1 and falls outside; the frame's corner is empty at both
        // angles.
        assertEquals(0, pic.getRotPixel(0, 0)[5 * 12 + 1]);
        assertEquals(C, pic.getRotPixel(0, 9)[5 * 12 + 1]);
        assertEquals(0, pic.getRotPixel(0, 9)[0]);
    }

    @Test
    void drawScaledImageCentresAndScalesByNearestPixel() {
        // Doubled, the 8 by 8 cell becomes 16 by 16 from 92, and the source pixel fills 92 to 93.
        render.drawScaledImage(pic, 2, 100, 100, 2.0);
        assertEquals(0xFC0000, at(92, 92));
        assertEquals(0xFC0000, at(93, 93));
        assertEquals(0, at(94, 92));
        render.clear(BG);
        render.drawScaledImage(pic, 0, 100, 100, 1.5, Render.DRAW_ADD);
        assertEquals(BG, at(100, 100));
        render.drawRotScaledImage(pic, 2, 100, 100, 90, 2.0, Render.DRAW_FULL);
        // Turned 90 degrees and doubled, the pixel lands at 100-12+18, which is 106 to 107.
        assertEquals(0xFC0000, at(106, 92));
        assertEquals(0xFC0000, at(107, 93));
        assertEquals(BG, at(88, 88));
    }

    @Test
    void rectanglesFilledOrOutlined() {
        render.fillRect(10, 10, 3, 3, C);
        assertEquals(C, at(11, 11));
        assertEquals(0, at(13, 11));
        render.drawRect(20, 10, 4, 4, C);
        assertEquals(C, at(20, 11));
        // A 4 by 4 outline covers columns 20 to 23; its inner pixel (21,11) stays empty.
        assertEquals(C, at(23, 11));
        assertEquals(C, at(21, 13));
        assertEquals(0, at(21, 11));
        render.drawRect(30, 10, 4, 4, C, Render.DRAW_HALF);
        // Half of C over black is 0x00407E.
        assertEquals(0x00407E, at(30, 10));
    }

    @Test
    void linesAlongAnAxisStopBeforeTheirEnd() {
        // The end x is not drawn, so the line covers 5 to 9; drawLineY does the same with y.
        render.drawLineX(5, 10, 30, C, Render.DRAW_FULL);
        assertEquals(C, at(9, 30));
        assertEquals(0, at(10, 30));
        render.drawLineY(5, 40, 45, C, Render.DRAW_FULL);
        assertEquals(C, at(5, 44));
        assertEquals(0, at(5, 45));
    }

    @Test
    void drawLine16ShadesAcrossTwoPixels() {
        // The end pixel (20,25) is left unlit.
        render.drawLine16(10, 20, 20, 25, 0xFC0000);
        assertEquals(0xFB0000, at(10, 20));
        assertEquals(0x7D0000, at(11, 20));
        assertEquals(0x7E0000, at(11, 21));
        assertEquals(0, at(20, 25));
        render.drawLine16(50, 10, 52, 40, 0xFC0000);
        assertEquals(0xFB0000, at(50, 10));
        assertEquals(0, at(51, 10));
    }

    @Test
    void drawPixelsSetsEachPoint() {
        // (339,363) is the screen's last pixel, so drawing there must stay within bounds.
        render.drawPixels(new int[] {1, 339}, new int[] {2, 363}, new int[] {C, BG}, 2);
        assertEquals(C, at(1, 2));
        assertEquals(BG, at(339, 363));
    }

    @Test
    void rasterScrollTurnsOneRowWithWrap() {
        render.drawPixels(new int[] {0, 5}, new int[] {40, 41}, new int[] {C, C}, 2);
        // A shift of 1 wraps pixel 0 to 339; a later -3 takes 339 to (339+3) mod 340, which is 2.
        render.rasterScroll(40, 1);
        assertEquals(C, at(339, 40));
        assertEquals(0, at(0, 40));
        render.rasterScroll(40, -3);
        assertEquals(C, at(2, 40));
        // These two shifts are expected to leave the row as it was, and row 41 is never touched.
        render.rasterScroll(40, 340);
        render.rasterScroll(40, -341);
        assertEquals(C, at(2, 40));
        assertEquals(C, at(5, 41));
    }

    @Test
    void stringsPickCellsByCharacterCode() {
        // Each character's code picks the cell, so "\3" draws cell 3 just after cell 0 at x 18.
        render.drawString(pic, 10, 10, "\0\3", Render.DRAW_FULL);
        assertEquals(C, at(17, 10));
        assertEquals(3 << 18, at(18, 10));
        render.drawString(pic, 10, 30, "\2\2", Render.DRAW_FULL, C);
        assertEquals(C, at(18, 30));
        assertEquals(0, at(19, 30));
        render.drawStringCenter(pic, 100, 100, "\3\4", Render.DRAW_FULL);
        // Two 8 wide glyphs centred on (100,100) span 92 to 107 and 96 to 103.
        assertEquals(3 << 18, at(92, 96));
        assertEquals(4 << 18, at(107, 103));
        assertEquals(0, at(108, 103));
        render.drawStringCenter(pic, 100, 150, "\2\2", Render.DRAW_FULL, BG);
        // The second glyph's corner pixel lands at x 100, y 150-4.
        assertEquals(BG, at(100, 146));
        render.drawScaledString(pic, 200, 200, "\3\4", 2.0, Render.DRAW_FULL);
        // Doubled glyphs make the string 32 wide, from 184 to 215.
        assertEquals(3 << 18, at(184, 184));
        assertEquals(4 << 18, at(215, 199));
        assertEquals(0, at(216, 199));
    }

    @Test
    void exampleFrameShowsCellAtCornerAndTurnedAtCentre() {
        // drawFrame flushes once, so a second call is needed before its frame shows.
        Example.drawFrame(render, pic, 90);
        Example.drawFrame(render, pic, 90);
        assertEquals(C, screen.getRGB(7, 7) & 0xFFFFFF);
        // (170,182) is the centre of the 340 by 364 screen, where the turned cell is drawn.
        assertEquals(C, screen.getRGB(170, 182) & 0xFFFFFF);
        assertEquals(0, screen.getRGB(8, 8) & 0xFFFFFF);
    }

    @Test
    void blendModesMixEveryDrawingCallAlike() {
        // Each pair gives a mode and its expected mix of C over BG, for example DRAW_75 gives red
        // 0.25*0x80, which is 0x20.
        int[][] expected = {{Render.DRAW_HALF, 0x40607E}, {Render.DRAW_75, 0x2070BD},
            {Render.DRAW_25, 0x60503F}, {Render.DRAW_37, 0x50585E}};
        for (int[] mode : expected) {
            render.setBgNo(1);
            render.init();
            render.fillRect(0, 0, 1, 1, C);
            render.setBgNo(0);
            render.clear(BG);
            render.drawBg(1, mode[0]);
            render.drawImage(pic, 0, 10, 0, mode[0]);
            // Centred on (24,4), cell 2's corner pixel falls at (20,0); the scaled call's falls at
            // (30,0).
            render.drawImageCenter(pic, 2, 24, 4, mode[0], C);
            render.drawScaledImage(pic, 0, 34, 4, 1.0, mode[0]);
            render.fillRect(40, 0, 2, 2, C, mode[0]);
            render.drawRect(50, 0, 2, 2, C, mode[0]);
            render.drawLineX(60, 62, 0, C, mode[0]);
            render.drawLineY(70, 0, 2, C, mode[0]);
            for (int x = 0; x <= 70; x += 10) {
                assertEquals(mode[1], at(x, 0), "mode " + mode[0] + " at " + x);
            }
            // The image drawn at x 10 must not reach x 9.
            assertEquals(BG, at(9, 0));
        }
    }

    @Test
    void clippingKeepsTheVisiblePartAndIgnoresWhatIsOffScreen() {
        // Only pixels 6 and 7 of the cell fall on screen, which become screen 0 to 1.
        render.drawImage(pic, 0, -6, -6);
        assertEquals(C, at(1, 1));
        assertEquals(0, at(2, 1));
        render.drawImage(pic, 0, 338, 100);
        render.fillRect(338, 200, 5, 5, C);
        render.drawRect(-2, 300, 4, 4, C);
        render.drawScaledImage(pic, 0, 339, 362, 2.0);
        render.drawLineX(-5, 400, 10, C, Render.DRAW_FULL);
        render.drawLineY(339, 360, 999, C, Render.DRAW_FULL);
        assertEquals(C, at(339, 100));
        assertEquals(0, at(0, 101));
        assertEquals(C, at(339, 204));
        assertEquals(0, at(0, 205));
        assertEquals(C, at(0, 301));
        assertEquals(C, at(1, 303));
        // The doubled cell centred on (339,362) starts at 331 and 354, so its part that is still
        // on screen includes (331,363).
        assertEquals(C, at(331, 363));
        assertEquals(C, at(0, 10));
        assertEquals(C, at(339, 10));
        assertEquals(C, at(339, 363));
        render.clear(0);
        // Below, every call draws wholly off screen, draws a reversed or empty span, or uses modes
        // 0, 21 or 17, so the screen is expected to stay black.
        render.drawImage(pic, 0, -8, 0);
        render.drawImage(pic, 0, 0, 364);
        render.fillRect(-5, 50, 5, 5, C);
        render.drawRect(-5, 60, 5, 5, C);
        render.drawScaledImage(pic, 0, 400, 50, 2.0);
        render.drawLineX(10, 5, 70, C, Render.DRAW_FULL);
        render.drawLineY(340, 0, 10, C, Render.DRAW_FULL);
        render.drawLine16(-5, 10, -1, 50, C);
        render.drawLine16(10, 370, 200, 400, C);
        render.drawImage(pic, 0, 100, 100, 0);
        render.drawImage(pic, 0, 100, 100, 21);
        render.fillRect(100, 120, 4, 4, C, 17);
        render.drawScaledImage(pic, 0, 100, 140, 1.0, 0);
        assertArrayEquals(new int[340 * 364], area(0, 0, 340, 364));
    }
}
