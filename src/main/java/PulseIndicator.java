/*
 * Animates a white rectangle outline that grows or shrinks over five frames, one per paint call.
 * startExpand or startShrink records the anchor point and direction; each paint then draws the
 * current step and advances it until state returns to 0, after which paint only sets the color.
 */
import javax.microedition.lcdui.Graphics;

public final class PulseIndicator
{
    private int state;
    private int step;
    private int centerX;
    private int centerY;
    private int baseWidth;
    private int baseHeight;
    private int[] sizesX;
    private int[] sizesY;

    public PulseIndicator(int width, int height)
    {
        baseWidth = width;
        baseHeight = height;
        sizesX = new int[5];
        sizesY = new int[5];

        for (int i = 0; i < 5; ++i)
        {
            // Sizes grow by a tenth of the base per step: width 100 gives 50, 60, 70, 80, 90.
            sizesX[i] = baseWidth / 2 + baseWidth / 10 * i;
            sizesY[i] = baseHeight / 2 + baseHeight / 10 * i;
        }
    }

    public final void paint(int offsetX, int offsetY, Graphics g)
    {
        g.setColor(0xffffff);

        switch (state)
        {
            case 1:
                // The left edge moves left by centerX/10 per step: centerX 40 gives 20, 16, 12, 8,
                // 4 before offsetX is added.
                g.drawRect(
                        centerX / 2 - centerX / 10 * step + offsetX,
                        centerY / 2 - centerY / 10 * step + offsetY,
                        sizesX[step],
                        sizesY[step]
                );
                ++step;
                // Stopping after step 4 keeps step inside the five-entry size arrays.
                if (step > 4)
                    state = 0;
                break;

            case 2:
                g.drawRect(
                        centerX / 2 - centerX / 10 * step + offsetX,
                        centerY / 2 - centerY / 10 * step + offsetY,
                        sizesX[step],
                        sizesY[step]
                );
                --step;
                if (step < 0)
                    state = 0;
                break;
        }
    }

    public final void startExpand(int x, int y)
    {
        centerX = x;
        centerY = y;
        state = 1;
        step = 0;
    }

    public final void startShrink(int x, int y)
    {
        centerX = x;
        centerY = y;
        state = 2;
        step = 4;
    }
}
