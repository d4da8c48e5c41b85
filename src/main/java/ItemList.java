/*
 * Shows up to ten strings as a selectable list anchored just above the toolbar, with a select/back
 * bar underneath. layout sizes rows from GameScreen.smallFont and fits as many as two-thirds of
 * the screen allows, so it must run after items and itemCount are filled. moveUp and moveDown move
 * selectedIndex with wrap-around and shift firstVisible so the selection stays inside the rows
 * paint draws.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ItemList
{

    String[] items;
    int itemCount;
    int selectedIndex;
    int firstVisible;
    public int itemHeight;
    private int originX, originY, itemWidth, listHeight;
    private static int MAX_ITEMS = 10;
    MapScreen owner;
    private int visibleCount;

    public ItemList()
    {
        originX = 0;
        originY = 0;
        itemWidth = 0;
        listHeight = 0;
        items = new String[MAX_ITEMS];
    }

    protected final void layout()
    {
        Font font = GameScreen.smallFont;
        itemHeight = font.getHeight() + 10;
        originX = 1;
        // Example: screenHeight 320 and buttonSize 30 give 320*2/3 - 30 - 2 = 181; with a 15-pixel
        // font, itemHeight 25 fits 7 rows.
        listHeight = MapScreen.screenHeight * 2 / 3 - Toolbar.buttonSize - 2;
        itemWidth = MapScreen.screenWidth - 2;
        visibleCount = listHeight / itemHeight;
        // Capped by itemCount so paint never reads past the filled items; an empty list draws no
        // rows.
        if (visibleCount > itemCount) visibleCount = itemCount;

        // Puts the last row's bottom edge at screenHeight - buttonSize - 2; with the numbers
        // above, 320 - 30 - 2 - 175 = 113.
        originY = MapScreen.screenHeight - Toolbar.buttonSize - 2 - visibleCount * itemHeight;
        firstVisible = 0;
        selectedIndex = 0;
        System.out.println("numOfShowItem : " + visibleCount);
    }

    public final void enterFullScreen()
    {
        selectedIndex = 0;
        firstVisible = 0;
        owner.canvas.setFullScreenMode(true);
        owner.canvas.toolbar.dirty = true;
    }

    public final void paint(Graphics g)
    {
        int x = originX;

        int y = originY;

        for (int i = firstVisible; i < firstVisible + visibleCount; i++)
        {
            if (i == selectedIndex)
            {
                Painter.drawRow(g, x, y, itemWidth, itemHeight, 0x003a75, 0xcae4ff, 0x79bcff, items[i]);
            } else
            {
                Painter.drawRow(g, x, y, itemWidth, itemHeight, 0x003a75, 0xcae4ff, 0xffffff, items[i]);
            }
            y += itemHeight;
        }

        Painter.drawRow(g, 0, y, MapScreen.screenWidth, Toolbar.buttonSize, 0x003a75, 0xcae4ff, MessagePanel.selectedBottomColor, "");

        g.setColor(0x000000);
        g.drawString(Texts.listSelect, 4, y + 4, Graphics.TOP | Graphics.LEFT);
        g.drawString(Texts.listBack, MapScreen.screenWidth - 4, y + 4, Graphics.TOP | Graphics.RIGHT);

    }

    public final void moveUp()
    {
        if (selectedIndex > 0)
        {
            selectedIndex--;
            if (selectedIndex < firstVisible)
                firstVisible = selectedIndex;
        } else
        {
            selectedIndex = itemCount - 1;
            // Wrapping to the last item shows the final page; itemCount - visibleCount is not
            // negative while visibleCount is at most itemCount, as layout ensures.
            firstVisible = itemCount - visibleCount;
        }
    }

    public final void moveDown()
    {
        if (selectedIndex < itemCount - 1)
        {
            selectedIndex++;
            // A selection one row past the window scrolls it down by one.
            if ((selectedIndex - firstVisible) == visibleCount)
                firstVisible++;
        } else
        {
            selectedIndex = 0;
            firstVisible = 0;
        }
    }

    public void onHide()
    {
    }
}
