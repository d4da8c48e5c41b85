/*
 * Edits a single line held in text, with caretPos as the insertion index and scrollOffset as the
 * first character shown. visibleText caches up to visibleChars characters from scrollOffset and is
 * rebuilt by computeVisibleText after each edit or scroll. keyPressed sends typed characters to
 * doTyping, multi-tap keys to its own insert-or-cycle logic and other keys to doOtherKey. paint
 * also acts as the clock, blinking the caret and counting down the multi-tap window, so both
 * timings are measured in paint calls.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Single-line text field. Digit, star and pound keys use multi-tap: repeated presses cycle through
 * one key's characters. ASCII key codes are typed directly once keyboardTyping is set.
 */
public final class TextInputField
{
    private int left, top;
    private int width, height;
    private int visibleChars;
    private String text;
    private String visibleText;
    /**
     * Static, so the first letter code seen by any field switches every field to direct typing;
     * nothing here turns it back off.
     */
    private static boolean keyboardTyping = false;
    
    private int scrollOffset;
    
    /**
     * Paint calls a multi-tap stays open; another press of the same key within that many paints
     * cycles the character instead of adding one.
     */
    private static int repeatDelay = 15;
    private int repeatCounter;
    
    private int charIndex;
    /**
     * Holds the last multi-tap key; a negative value matches no key in the multi-tap range, so the
     * next press starts a new character.
     */
    private int lastKey;
    /**
     * The caret toggles once every blinkInterval + 1 paints: the counter runs 4, 3, 2, 1, 0, and
     * the paint that finds 0 flips the caret and refills the counter.
     */
    private static int blinkInterval = 4;
    
    private int caretPos;
    private boolean cursorVisible;
    private int blinkCounter;
    
    /**
     * Indexed by keyCode - KEY_NUM0, so keys 0 to 9 use entries 0 to 9 and the star and pound
     * codes, remapped to 58 and 59, use entries 10 and 11.
     */
    private String[] keyChars = {
        " 0", ".,?!_1\"/@$-():*+<=>;%&1", "abc2", "def3", "ghi4",
        "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9", "*", "#"
    };
    
    public TextInputField(int left, int top, int width, int height)
    {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int textHeight = font.getHeight();
        int oneCharWidth = font.stringWidth("a");
        
        // Example: width 120 with an 'a' 6 pixels wide gives 20 - 5 = 15 visible characters.
        visibleChars = (width / oneCharWidth)- 5;
        
        this.text = "";
        this.caretPos = 0;
        this.visibleText = "";
        scrollOffset = 0;
        lastKey = -0x7c2;
        cursorVisible = false;
        blinkCounter = blinkInterval;
    }
    
    /**
     * Caret and scroll go back to the start and a pending multi-tap ends. newText must be non-null
     * because computeVisibleText calls substring on it.
     */
    public final void setText(String newText)
    {
        this.text = newText;
        caretPos = 0;
        scrollOffset = 0;
        lastKey = -0x7c2;
        visibleText = computeVisibleText();
    }
    
    public final String getText()
    {
        return text;
    }
    
    public final void paint(Graphics g)
    {
        g.setColor(0xffffff);
        g.fillRect(left, top, width, height);
        
        g.setColor(0x5c6470);
        g.drawRect(left, top, width, height);
        
        g.setColor(0x9dacc0);
        g.drawRect(left + 1, top + 1, width - 2, height - 2);
        
        String line = null;
        
        if (blinkCounter == 0)
        {
            blinkCounter = blinkInterval;
            if (!cursorVisible) {
                cursorVisible = true;
            }
            else {
                cursorVisible = false;
            }
        }
        else {
            blinkCounter--;
        }
        
        if (cursorVisible) {
            if (caretPos > scrollOffset) {
                // The caret marker goes at caretPos - scrollOffset within the window: visibleText
                // "hello" with caret 2 and offset 0 draws "he_llo".
                line = visibleText.substring(0, caretPos - scrollOffset);
                line = line + "_";
            }
            else {
                line = "_";
            }
            
            // Compares against the prefix plus marker, so the tail is skipped when the caret is at
            // the window's end: "he" with caret 2 gives "he_" alone.
            if (visibleText.length() >= line.length())
                line = line + visibleText.substring(caretPos - scrollOffset, visibleText.length());
        }
        else {
            if (caretPos > scrollOffset) {
                line = visibleText.substring(0, caretPos - scrollOffset);
                line = line + " ";
            }
            else {
                line = " ";
            }
            
            if (visibleText.length() >= line.length())
                line = line + visibleText.substring(caretPos - scrollOffset, visibleText.length());
        }
        
        g.drawString(line, left + 2 , top + 2, Graphics.TOP | Graphics.LEFT);
        
        // When the window expires the pending multi-tap ends, so the same key next inserts a new
        // character instead of cycling.
        if (repeatCounter > 0) {
            repeatCounter--;
            if (repeatCounter == 0) {
                charIndex = 0;
                lastKey = -0x7c2;
            }
        }
    }
    
    private String computeVisibleText()
    {
        // Requires scrollOffset to be no larger than text.length(), or substring throws.
        String rest = text.substring(scrollOffset);
        int restLen = rest.length();
        
        if (restLen < visibleChars)
            return rest;
        else
            return rest.substring(0, visibleChars);
    }
    
    public final void keyPressed(int keyCode)
    {
        System.out.println("key code : "+keyCode);
        System.out.println("key code of 0 "+Canvas.KEY_NUM0);
        
        if (keyCode >= 65 && keyCode <= 122) {
            keyboardTyping = true;
        }
        
        // In typing mode every code of 32 or more, digits included, is inserted as its character;
        // negative codes still reach the else branch.
        if (keyboardTyping && keyCode >= 32) {
            doTyping((char) keyCode);
        }
        else {
        
        
        // Star and pound become 58 and 59, just after KEY_NUM9, so they share the keyChars lookup.
        if (keyCode == Canvas.KEY_STAR)
            keyCode = 58;
        if (keyCode == Canvas.KEY_POUND) {
            keyCode = 59;
        }
        
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= 59) {
            if (keyCode == lastKey) {
                // Cycles through the key's characters and wraps: key 2 pressed five times shows a,
                // b, c, 2, then a again.
                charIndex = (charIndex + 1) % keyChars[keyCode - Canvas.KEY_NUM0].length();
                System.out.println(" char index "+charIndex);
                char ch = keyChars[keyCode - Canvas.KEY_NUM0].charAt(charIndex);
                
                // Replaces the character just before the caret, which the first press of this key
                // inserted; the caret stays put, so no scroll is needed.
                String newText = text.substring(0, caretPos - 1);
                newText = newText + ch;
                
                if (caretPos < text.length())
                    newText = newText + text.substring(caretPos, text.length());
                
                text = newText;
                visibleText = computeVisibleText();
                repeatCounter = repeatDelay;
            }
            else {
                charIndex = 0;
                char ch = keyChars[keyCode - Canvas.KEY_NUM0].charAt(charIndex);
                
                // A new key inserts its first character at the caret and advances it, scrolling if
                // the caret leaves the window.
                String newText = text.substring(0, caretPos);
                newText = newText + ch;
                
                if (caretPos < text.length())
                    newText = newText + text.substring(caretPos, text.length());
                
                this.text = newText;
                repeatCounter = repeatDelay;
                caretPos++;
                visibleText = computeVisibleText();
                adjustScroll();
            }
            
            lastKey = keyCode;
        }
        else {
            doOtherKey(keyCode);
        }
        }
    }
    
    private void adjustScroll()
    {
        // Scrolls one character at a time, which is enough because each edit moves the caret by at
        // most one: visibleChars 15, caret 15, offset 0 gives offset 1.
        if (caretPos - scrollOffset >= visibleChars) {
            
            scrollOffset++;
            
        }
        else if (caretPos - scrollOffset < 0 && scrollOffset > 0) {
            scrollOffset--;
            
        }
        
        visibleText = computeVisibleText();
    }
    
    private void doOtherKey(int keyCode)
    {
        charIndex = 0;
        lastKey = -1984;
        
        if (keyCode == -3) {
            System.out.println("go left");
            
            if (caretPos > 0)
                caretPos--;
            
            adjustScroll();
            System.out.println("caretPos : "+caretPos+" startPos : "+scrollOffset);
            System.out.println("text to display : "+visibleText);
            
        }
        else if (keyCode == -4) {
            System.out.println("go right");
            
            if (caretPos < text.length()) {
                caretPos++;
                adjustScroll();
                
            }
            
        }
        else if (keyCode == -7) {
            //Backspace
            if (caretPos > 0) {
                String newText = text.substring(0, caretPos - 1);
                
                if (caretPos <= text.length()) {
                    newText = newText + text.substring(caretPos, text.length());
                    System.out.println("tempText 2 : "+newText);
                }
                
                text = newText;
                caretPos--;
                adjustScroll();
            }
            
        }
        else if (keyCode == -2) {
            //delete
            
            if (caretPos > 0 && text.length() > 0) {
                // Removes the character before the caret, the same edit as -7.
                String newText = text.substring(0, caretPos - 1);
                newText = newText + text.substring(caretPos, text.length());
                caretPos--;
                text = newText;
                adjustScroll();
                visibleText = computeVisibleText();
                
            }
            
        }
        
    }
    
    private void doTyping(char key)
    {
        System.out.println("Ascii key code : "+(int) key);
        
        String newText = text.substring(0, caretPos);
        newText = newText + key;
        
        if (caretPos < text.length())
            newText = newText + text.substring(caretPos, text.length());
        
        text = newText;
        caretPos++;
        visibleText = computeVisibleText();
        adjustScroll();
    }
}
