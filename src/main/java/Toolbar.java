/*
 * Draws a one-row button bar along the bottom of the game screen and turns taps on it into key
 * codes stored in owner.pendingKey. The bar is repainted only while dirty is set, which the
 * constructor and both setters do and paint clears. Icons come from one IconStrip of 22-pixel
 * frames: frames 0 to 6 from the left, frame 10 as filler to the screen edge, and frame 7, 8 or 9
 * for the right button depending on highlighted and active.
 */
import javax.microedition.lcdui.Graphics;

// ================================================================
// THANH CONG CU
// ================================================================
public final class Toolbar {
    private int offset;
    private int top;
    /**
     * Static, so it is shared by all toolbars and holds the latest owner's screen width.
     */
    private static int right;
    public static int buttonSize;
    public boolean dirty; // flag: toolbar co thay doi, can ve lai
    private IconStrip buttons;
    private GameScreen owner;
    private int rightButtonX;
    public boolean highlighted;
    private boolean active;

    public Toolbar(GameScreen owner) {
        this.active = false;
        this.owner = owner;
        right = owner.screenWidth;
        // Uses the literal 22 because buttonSize is assigned only on the next line.
        this.rightButtonX = right - 22;
        buttonSize = 22;
        this.offset = 0;
        this.top = owner.screenHeight - buttonSize;
        this.buttons = new IconStrip(NetUtil.loadImage("/button.png"), buttonSize, buttonSize);
        this.dirty = true;
    }

    public final void paint(Graphics g) {
        int x = 0;
        if (dirty) {
            dirty = false;
            for (int i = 0; i < 7; i++) {
                buttons.draw(i, x, top, 0, g);
                x += buttonSize;
            }
            while (x < right) {
                buttons.draw(10, x, top, 0, g);
                x += buttonSize;
            }
            // highlighted wins over active when choosing the right button's frame, which is drawn
            // over the filler.
            if (highlighted) {
                buttons.draw(7, rightButtonX, top, 0, g);
            } else if (!active) {
                buttons.draw(8, rightButtonX, top, 0, g);
            } else {
                buttons.draw(9, rightButtonX, top, 0, g);
            }
            System.out.println("draw toolbar");
            return;
        }
        return;
    }

    public final void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
        this.dirty = true;
    }

    public final void setActive(boolean active) {
        this.active = active;
        this.dirty = true;
    }

    public final boolean handlePointer(int px, int py) {
        if (px < 0 || py < top) {
            return false;
        }
        if (px >= 0 + right || py >= top + buttonSize) {
            return false;
        }
        // Maps the tapped 22-pixel column to a key: px 50 gives column 2 and key 49; columns 0 and
        // 1 share -6, and column 6 or beyond sets a key only inside the right button, though any
        // tap inside the bar returns true.
        switch (px / buttonSize) {
            case 0:
            case 1:
                owner.pendingKey = -6;
                break;
            case 2:
                owner.pendingKey = 49;
                break;
            case 3:
                owner.pendingKey = 51;
                break;
            case 4:
                owner.pendingKey = 55;
                break;
            case 5:
                owner.pendingKey = 57;
                break;
            default:
                if (px >= rightButtonX) {
                    this.owner.pendingKey = -7;
                    break;
                }
                break;
        }
        return true;
    }
}
