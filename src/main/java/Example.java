import java.awt.Canvas;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Opens a window and draws cell 0 of a sheet named on the command line: still at the top left,
 * and turning 5 degrees a frame at the centre, about 30 frames a second until the window closes.
 */
public final class Example {

    public static void main(String[] _args) throws Exception {
        if (_args.length < 3) {
            System.err.println("usage: java Example SHEET CELL_WIDTH CELL_HEIGHT [MODE 1|2|3]");
            return;
        }
        int mode = _args.length > 3 ? Integer.parseInt(_args[3]) : Render.MODE_NML;
        int scale = mode == Render.MODE_NML ? 1 : 2;
        Frame frame = new Frame("Render");
        Canvas canvas = new Canvas();
        canvas.setSize(Render.scrnWidth * scale, Render.scrnHeight * scale);
        frame.add(canvas);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent _e) {
                System.exit(0);
            }
        });
        frame.setResizable(false);
        frame.pack();
        frame.setVisible(true);
        Render render = new Render(canvas.getGraphics(), mode);
        Picture picture = new Picture(_args[0], Integer.parseInt(_args[1]), Integer.parseInt(_args[2]));
        for (int angle = 0; ; angle += 5) {
            drawFrame(render, picture, angle % 360);
            Thread.sleep(33);
        }
    }

    //1フレーム分を描いて画面に送る
    static final void drawFrame(Render _render, Picture _picture, int _angle) {
        _render.clear(0);
        _render.drawImage(_picture, 0, 0, 0);
        _render.drawRotImage(_picture, 0, Render.scrnWidth / 2, Render.scrnHeight / 2, _angle);
        _render.updateScreen();
    }
}
