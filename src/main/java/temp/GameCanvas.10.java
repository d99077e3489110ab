package temp;

import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{
    private boolean fps = false;
    private String fpsInfo = "SWITCH TO PORTRAIT";
    private int col_press = 0;
    private int pressStartTime;
    private int endMsgHeight;
    private int lastCommand;
    private boolean isRunning;
    private int handle;
    private McVenture midlet;
    
    private int state = 0;
    private int menuOffsetY = 0;
    private int col_menu2 = 0x5f02;
    private int SPACE = Texts.spacing;
    private int m_rectMarginX = 30;
    private int titleY = 30;
    private int padding = 3;
    /**
     * One menu line is as tall as the left edge piece, so drawFrame stacks exactly one edge piece
     * per line.
     */
    private int LINE_HEIGHT = frameRects[0][3];
    private int textMarginX = 5;
    private int titleHeight;
    private int boxHeight;
    private int MENU_TOTAL_WIDTH;
    private int MENU_TOTAL_HEIGHT;
    private int MENU_SCREEN_WIDTH_MAX = 0;
    private int SCROLL_MAX_LEVEL = 0;
    private int SCROLL_MIN_VALUE = 0;
    private int TOTAL_SCROLL_LEVELS = 0;
    private int SCREEN_TOTAL_LINE_NUM = 0;
    
    private int xml_data[];
    
    private static short xml1;
    
    private Image xmlSrc[];
    
    private boolean active = true;

    private static int canvasW;
    
    private static int canvasH;
    
    private boolean timerStarted;
    
    private boolean shootTriggered;
    
    private long triggerTime;
    
    public final void restart() {
        this.active = true;
        reset();
        start();
    }

    public final void ensureValidState() {
        // Only states 0 to 3 are kept; any other value falls back to state 0.
        if (this.state != 0 &&
            this.state != 1 &&
            this.state != 3 &&
            this.state != 2) {
            setState(0);
        }
    }

    // Fills the whole screen with one colour and centres the image on it
    private void fillScreen(Graphics g, int colorUp, Image upImg) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(colorUp);
        g.fillRect(0, 0, getWidth(), getHeight());
        // Anchor 3 is HCENTER | VCENTER, so the image centre sits at the screen centre.
        g.drawImage(upImg, getWidth() / 2, getHeight() / 2, 3);
    }
    
    // Draws the region {x, y, w, h} of the image at the given position
    private static final void drawRegion(Graphics g, Image img, int[] xml, int x, int y) {
        g.setClip(x, y, xml[2], xml[3]);
        // Clipping to the destination rectangle and shifting the whole image by the source offset
        // draws only the region. Anchor 20 is TOP | LEFT. The clip stays narrowed afterwards, so
        // callers reset it.
        g.drawImage(img, x - xml[0], y - xml[1], 20);
    }

    private int getMenuWidth(int menuArray[])
    {
        int max = 0;
        for (int i = 0; i < menuArray.length; i++) {
            max = Math.max(max, midlet.font[0].stringWidth(Texts.strings[menuArray[i]]));
        }
        return max;
    }

    private int getMenuTotalWidth(int menuArray[])
    {
        int width = getMenuWidth(menuArray);
        // The width is capped so the menu keeps m_rectMarginX on each side of the screen.
        width = Math.min(getWidth() - m_rectMarginX * 2, width + SPACE * 2);
        int height = 0;
        // The guard avoids dividing by a zero tile width; then only the two corner widths are
        // returned.
        if (frameRects[2][2] != 0) {
            // round up to whole tiles
            height = width / frameRects[2][2] + ((width % frameRects[2][2] != 0) ? 1 : 0);
        }
        return height * frameRects[2][2] + frameRects[4][2] + frameRects[5][2];
    }

    private int getMenuSubWidth(int leftArray[], int list[], int subNumArray[])
    {
        int width = 0;
        int count = 0;
        int count2;
        // Without leftArray, a row is the value plus both arrows and two spacings. With leftArray,
        // the label, colon, gap and a third spacing share the row, and items without values count
        // only their label.
        for (count2 = 0; count2 < subNumArray.length; count2++) {
            if (subNumArray[count2] <= 0) {
                if (leftArray != null) {
                    width = Math.max(width, midlet.font[0].stringWidth(Texts.strings[leftArray[count2]]));
                }
                continue;
            }
            for (int j = 0; j < subNumArray[count2]; j++) {
                if (leftArray == null) {
                    width = Math.max(width,
                            midlet.font[0].stringWidth(Texts.strings[list[j + count]]) +
                            frameRects[12][2] + frameRects[13][2] + (Texts.spacing << 1));
                } else {
                    width = Math.max(width,
                            midlet.font[0].stringWidth(Texts.strings[leftArray[count2]]) +
                            midlet.font[0].stringWidth(Texts.strings[list[j + count]]) +
                            frameRects[12][2] + frameRects[13][2] +
                            Texts.spacing * 3 + Texts.gap + midlet.font[0].charWidth(':'));
                }
            }
            count += subNumArray[count2];
        }
        width = Math.min(canvasW - (m_rectMarginX << 1), width + (SPACE << 1));
        count2 = 0;
        if (frameRects[2][2] != 0) {
            count2 = width / frameRects[2][2] + ((width % frameRects[2][2] != 0) ? 1 : 0);
        }
        return count2 * frameRects[2][2] + frameRects[4][2] + frameRects[5][2];
    }

    private static int countValidItems(int subNumArray[])
    {
        int content = 0;
        for (int i = 0; i < subNumArray.length; i++) {
            if (subNumArray[i] != 0) {
                content++;
            }
        }
        return content;
    }

    private void drawSubMenu(Graphics g, Image upImg, int menuArray[], int height, int selecRow, int list[], int subNumArray[], int itemCoord[], int frameMode)
    {
        MENU_TOTAL_HEIGHT = 0;
        MENU_TOTAL_WIDTH = 0;
        // An item with values takes two lines (label, then value) and any other item takes one.
        // Five items, two with values: 2 * 2 + 3 = 7 lines.
        MENU_TOTAL_HEIGHT = (countValidItems(subNumArray) << 1) + (menuArray.length - countValidItems(subNumArray));
        MENU_TOTAL_WIDTH = Math.max(getMenuTotalWidth(menuArray),
                getMenuSubWidth(null, list, subNumArray));
        boxHeight = height + menuOffsetY + LINE_HEIGHT * MENU_TOTAL_HEIGHT +
                frameRects[4][3] + frameRects[5][3];
        // values get their own line below the label while the menu fits on screen
        boolean currentLeftToRight;
        int startY;
        // There are three layouts. If it fits with the offset, centre it below the offset. If it
        // fits only without the offset, centre it on the whole screen. Otherwise fall back to one
        // line per item with the value beside its label.
        if (boxHeight > canvasH) {
            if (boxHeight - height <= canvasH) {
                currentLeftToRight = true;
                // Shift binds looser than minus, so this is (canvasH - (boxHeight - height)) / 2.
                startY = canvasH - (boxHeight - height) >> 1;
            } else {
                currentLeftToRight = false;
                MENU_TOTAL_HEIGHT = menuArray.length;
                MENU_TOTAL_WIDTH = getMenuSubWidth(menuArray, list, subNumArray);
                startY = height + (canvasH - boxHeight >> 1);
            }
        } else {
            currentLeftToRight = true;
            startY = height + (canvasH - boxHeight >> 1);
        }
        g.setClip(0, 0, getWidth(), getHeight());
        drawFrame(g, upImg, canvasW - MENU_TOTAL_WIDTH >> 1, startY,
                MENU_TOTAL_WIDTH, MENU_TOTAL_HEIGHT);
        int leftArrayIndex = 0;
        int textY = startY + (LINE_HEIGHT - Texts.fontHeight >> 1) + frameRects[4][3];
        // This starts one line above the first row because the loop adds LINE_HEIGHT before each
        // use. In the two-line layout an item with values adds a second line, so its highlight
        // lands on the value line.
        int coordY = startY + frameRects[4][3] - LINE_HEIGHT;
        for (int j = 0; j < menuArray.length; j++) {
            coordY += LINE_HEIGHT;
            if (subNumArray[j] > 0 && currentLeftToRight) {
                coordY += LINE_HEIGHT;
            }
            // A menu with a single item never shows a highlight.
            if (j == selecRow
                    && menuArray.length != 1) {
                if (frameMode == 0) {
                    g.setClip(0, 0, getWidth(), getHeight());
                    g.setColor(0x0);
                    g.fillRect((canvasW - MENU_TOTAL_WIDTH >> 1) + frameRects[4][2], coordY, MENU_TOTAL_WIDTH - frameRects[4][2] - frameRects[5][2], LINE_HEIGHT);
                }
                else if (frameMode == 1) {
                    drawRegion(g, xmlSrc[1], frameRects[15], (getWidth() - MENU_TOTAL_WIDTH) / 2, coordY);
                    int i2 = 0;
                    int tiles = (MENU_TOTAL_WIDTH - frameRects[15][2] - frameRects[16][2]) / frameRects[2][2];
                    for (int i3 = 0; i3 < tiles; i3++) {
                        drawRegion(g, xmlSrc[1], frameRects[17], (getWidth() - MENU_TOTAL_WIDTH) / 2 + frameRects[4][2] + i2, coordY);
                        i2 += frameRects[14][2];
                    }
                    drawRegion(g, xmlSrc[1], frameRects[16], i2 + (getWidth() - MENU_TOTAL_WIDTH) / 2 + frameRects[4][2], coordY);
                }
            }
            if (subNumArray != null && subNumArray[j] > 0) {
                if (!currentLeftToRight) {
                    // The list array is flat: each item with values owns a block of subNumArray[j]
                    // entries, and itemCoord[j] picks one inside it. With subNumArray {0, 3, 2}
                    // and itemCoord[2] = 1 this reads list[3 + 1]. Items with no values own no
                    // entries, so leftArrayIndex only advances for items that have values.
                    int x = canvasW - (midlet.font[0].stringWidth(Texts.strings[menuArray[j]] + Texts.strings[list[leftArrayIndex + itemCoord[j]]])
                            + Texts.gap + midlet.font[0].charWidth(':') +
                            frameRects[12][2] + frameRects[13][2] + Texts.spacing * 3) >> 1;
                    midlet.font[0].drawString(g, x, textY, Texts.strings[menuArray[j]] + ":");
                    x += midlet.font[0].stringWidth(Texts.strings[menuArray[j]]) + Texts.gap + midlet.font[0].charWidth(':') + Texts.spacing;
                    drawRegion(g, upImg, frameRects[12], x, textY + (Texts.fontHeight >> 1) - (frameRects[12][3] >> 1));
                    x += frameRects[12][2] + Texts.spacing;
                    midlet.font[0].drawString(g, x, textY, Texts.strings[list[leftArrayIndex + itemCoord[j]]]);
                    x += midlet.font[0].stringWidth(Texts.strings[list[leftArrayIndex + itemCoord[j]]]) + Texts.spacing;
                    drawRegion(g, upImg, frameRects[13], x, textY + (Texts.fontHeight >> 1) - (frameRects[12][3] >> 1));
                    leftArrayIndex += subNumArray[j];
                    textY += LINE_HEIGHT;
                } else {
                    int x = canvasW - (midlet.font[0].stringWidth(Texts.strings[list[leftArrayIndex + itemCoord[j]]])
                            + frameRects[12][2] + frameRects[13][2] + (Texts.spacing << 1)) >> 1;
                    midlet.font[0].drawCentered(g, canvasW >> 1, textY, Texts.strings[menuArray[j]] + ":");
                    textY += LINE_HEIGHT;
                    // In this layout the arrows sit 10 pixels further out on each side of the
                    // value.
                    drawRegion(g, upImg, frameRects[12], x - 10, textY + (Texts.fontHeight >> 1) - (frameRects[12][3] >> 1));
                    x += frameRects[12][2] + Texts.spacing;
                    midlet.font[0].drawString(g, x, textY, Texts.strings[list[leftArrayIndex + itemCoord[j]]]);
                    x += midlet.font[0].stringWidth(Texts.strings[list[leftArrayIndex + itemCoord[j]]]) + Texts.spacing;
                    drawRegion(g, upImg, frameRects[13], x + 10, textY + (Texts.fontHeight >> 1) - (frameRects[12][3] >> 1));
                    leftArrayIndex += subNumArray[j];
                    textY += LINE_HEIGHT;
                }
            } else {
                midlet.font[0].drawCentered(g, canvasW >> 1, textY, Texts.strings[menuArray[j]]);
                textY += LINE_HEIGHT;
            }
        }
        // This restores the full clip that drawRegion narrowed.
        g.setClip(0, 0, canvasW, canvasH);
    }
        
    // Draws a tiled frame of the given width and number of lines
    private void drawFrame(Graphics g, Image imageU, int x, int y, int width, int height)
    {
        // The height here is a line count, not pixels; l is the full pixel height including the
        // top and bottom corners. Four lines of 16 with 8-pixel corners give 80.
        int l = height * LINE_HEIGHT + frameRects[4][3] + frameRects[6][3];
        int j = (width - frameRects[4][2] - frameRects[5][2]) / frameRects[2][2];
        for (int i = 0; i < height; i++) {
            for (int i2 = 0; i2 < j; i2++) {
                drawRegion(g, imageU, frameRects[14], x + frameRects[4][2] + i2 * frameRects[14][2], y + frameRects[4][3] + i * frameRects[14][3]);
            }
            // One more fill tile is placed flush with the right edge to cover what the whole-tile
            // count in j leaves over.
            drawRegion(g, imageU, frameRects[14], x + width - frameRects[1][2] - frameRects[14][2], y + frameRects[4][3] + i * frameRects[14][3]);
        }
        for (int i = 0; i < height; i++) {
            drawRegion(g, imageU, frameRects[0], x, y + frameRects[4][3] + i * frameRects[0][3]);
            drawRegion(g, imageU, frameRects[1], x + width - frameRects[1][2], y + frameRects[5][3] + i * frameRects[1][3]);
        }
        for (int i = 0; i < j; i++) {
            drawRegion(g, imageU, frameRects[2], x + frameRects[4][2] + i * frameRects[2][2], y);
            drawRegion(g, imageU, frameRects[3], x + frameRects[4][2] + i * frameRects[3][2], y + l - frameRects[3][3]);
        }
        drawRegion(g, imageU, frameRects[2], x + width - frameRects[1][2] - frameRects[3][2], y);
        drawRegion(g, imageU, frameRects[3], x + width - frameRects[1][2] - frameRects[3][2], y + l - frameRects[3][3]);
        // The corners go last so they overlap the ends of the edge and fill pieces.
        drawRegion(g, imageU, frameRects[4], x, y);
        drawRegion(g, imageU, frameRects[5], x + width - frameRects[5][2], y);
        drawRegion(g, imageU, frameRects[6], x, y + l - frameRects[6][3]);
        drawRegion(g, imageU, frameRects[7], x + width - frameRects[7][2], y + l - frameRects[7][3]);
    }

    private void menu(Graphics g, Image imageU, int menuArray[], int height, int selecRow, int frameMode)
    {
        MENU_TOTAL_WIDTH = getMenuTotalWidth(menuArray);
        // The box is centred vertically below the offset. On a 208-pixel screen, 5 lines of 16
        // plus 8 + 8 corners give a 96-pixel box starting at 56.
        int l = height + (getHeight() - (height + menuOffsetY + LINE_HEIGHT * menuArray.length + frameRects[4][3] + frameRects[5][3])) / 2;
        g.setClip(0, 0, getWidth(), getHeight());
        drawFrame(g, imageU, (getWidth() - MENU_TOTAL_WIDTH) / 2, l, MENU_TOTAL_WIDTH, menuArray.length);
        for (int i3 = 0; i3 < menuArray.length; i3++) {
            if (i3 == selecRow) {
                if (frameMode == 0) {
                    g.setClip(0, 0, getWidth(), getHeight());
                    g.setColor(0x0);
                    g.fillRect((getWidth() - MENU_TOTAL_WIDTH) / 2 + frameRects[4][2], l + LINE_HEIGHT * i3 + frameRects[4][3], MENU_TOTAL_WIDTH - frameRects[4][2] - frameRects[5][2], LINE_HEIGHT);
                    g.setColor(col_menu2);
                    g.drawLine((getWidth() - MENU_TOTAL_WIDTH) / 2 + frameRects[4][2], l + LINE_HEIGHT * i3 + frameRects[4][3], (getWidth() - MENU_TOTAL_WIDTH) / 2 + frameRects[4][2] + MENU_TOTAL_WIDTH - (frameRects[4][2] + frameRects[5][2]) - 1, l + LINE_HEIGHT * i3 + frameRects[4][3]);
                    g.drawLine((getWidth() - MENU_TOTAL_WIDTH) / 2 + frameRects[4][2], l + LINE_HEIGHT * i3 + frameRects[4][3] + LINE_HEIGHT, (getWidth() - MENU_TOTAL_WIDTH) / 2 + frameRects[4][2] + MENU_TOTAL_WIDTH - (frameRects[4][2] + frameRects[5][2]) - 1, l + LINE_HEIGHT * i3 + frameRects[4][3] + LINE_HEIGHT);
                } else if (frameMode == 1) {
                    drawRegion(g, xmlSrc[1], frameRects[15], (getWidth() - MENU_TOTAL_WIDTH) / 2, l + LINE_HEIGHT * i3 + frameRects[4][3]);
                    int i2 = 0;
                    int tiles = (MENU_TOTAL_WIDTH - frameRects[15][2] - frameRects[16][2]) / frameRects[2][2];
                    for (int i3_2 = 0; i3_2 < tiles; i3_2++) {
                        drawRegion(g, xmlSrc[1], frameRects[17], (getWidth() - MENU_TOTAL_WIDTH) / 2 + frameRects[4][2] + i2, l + LINE_HEIGHT * i3 + frameRects[4][3]);
                        i2 += frameRects[14][2];
                    }
                    drawRegion(g, xmlSrc[1], frameRects[16], i2 + (getWidth() - MENU_TOTAL_WIDTH) / 2 + frameRects[4][2], l + LINE_HEIGHT * i3 + frameRects[4][3]);
                }
            }
            midlet.font[0].drawCentered(g, getWidth() / 2, l + LINE_HEIGHT * i3 + (LINE_HEIGHT - Texts.fontHeight) / 2 + frameRects[4][3], Texts.strings[menuArray[i3]]);
        }
    }

    // Draws a full-width title bar with the wrapped message and returns its height
    private int drawTitleBar(Graphics g, String message, int yUp)
    {
        int k = midlet.font[0].getLineCount(canvasW, message);
        int j = Texts.fontHeight * k + (padding << 1);
        g.setClip(0, yUp, canvasW, canvasH);
        Image imageDown = this.xmlSrc[1];
        int srcX = frameRects[17][0];
        int srcY = frameRects[17][1];
        int srcW = frameRects[17][2];
        int srcH = frameRects[17][3];
        int rowY = yUp;
        int k3 = srcH;
        // Rows of the fill piece are stacked down, and the last row is cut to the remaining height
        // so nothing is drawn past the bar.
        for (int filled = 0; filled < j; filled += k3) {
            if (k3 <= j - filled) {
                drawTiledRow(g, imageDown, srcX, srcY, srcW, srcH, 0, rowY, canvasW);
            } else {
                k3 = srcH = j - filled;
                drawTiledRow(g, imageDown, srcX, srcY, srcW, srcH, 0, rowY, canvasW);
            }
            rowY += k3;
        }
        // This offset always equals padding, because j is the text height plus twice padding.
        int posY = yUp + (j - k * Texts.fontHeight >> 1);
        midlet.font[0].drawWrapped(g, canvasW >> 1, posY, canvasW, 1, k, message, true);
        g.setClip(0, 0, canvasW, canvasH);
        // This is the same colour as col_menu2 (0x005F02).
        g.setColor(0, 95, 2);
        g.drawLine(0, yUp, canvasW, yUp);
        // The bottom line sits at yUp + j, one pixel below the bar's height. This is why
        // drawTextBox adds 1 to the returned value.
        g.drawLine(0, yUp + j, canvasW, yUp + j);
        return j;
    }

    private static void drawClipped(Graphics g, Image imageUp, int srcX, int srcY, int width, int height, int x, int y)
    {
        g.setClip(x, y, width, height);
        g.drawImage(imageUp, x - srcX, y - srcY, 20);
    }

    // Repeats the image region horizontally until totalWidth is covered
    private static void drawTiledRow(Graphics g, Image imageUp, int srcX, int srcY, int width, int height, int x, int y, int totalWidth)
    {
        int len = width;
        // The last piece is trimmed to what is left. A 100-pixel row of 16-pixel tiles takes 6
        // full pieces and one of 4.
        for (int i = 0; i < totalWidth; i += len) {
            if (len <= totalWidth - i) {
                drawClipped(g, imageUp, srcX, srcY, width, height, x, y);
            } else {
                len = width = totalWidth - i;
                drawClipped(g, imageUp, srcX, srcY, width, height, x, y);
            }
            x += len;
        }
    }

    private void initTextScroll(int numItems, int titleIndex)
    {
        // The wrap width leaves room for the scroll arrows on the right.
        this.MENU_SCREEN_WIDTH_MAX = midlet.font[0].getLineCount(getWidth() - 2 * textMarginX - frameRects[11][2], Texts.strings[titleIndex]);
        this.SCREEN_TOTAL_LINE_NUM = numItems;
        // Integer division truncates toward zero. With 100 and a font height of 12 this gives 8,
        // and numItems 0 or 1 gives 0.
        this.SCROLL_MAX_LEVEL = (this.SCREEN_TOTAL_LINE_NUM - 1) / Texts.fontHeight;
        this.SCROLL_MIN_VALUE = 1;
        this.TOTAL_SCROLL_LEVELS = this.SCROLL_MAX_LEVEL;
    }

    private void drawTextBox(Graphics g, int margin, int title, int tipString, int row, int clicount, int min, int max)
    {
        titleHeight = drawTitleBar(g, Texts.strings[title], titleY) + 1;
        boxHeight = margin;
        int j = xmlSrc[2].getHeight() + titleHeight;
        // The box starts padding pixels left of the screen and is 2 * padding wider, so its side
        // borders fall off-screen and only the top and bottom show.
        int i = -padding;
        int k = getWidth() + 2 * padding;
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0x0);
        g.fillRect(i, j, k, boxHeight);
        g.setColor(col_menu2);
        // Green, black and green nested rectangles form a double border.
        g.drawRect(i, j, k - 1, boxHeight - 1);
        g.setColor(0);
        g.drawRect(i + 1, j + 1, k - 3, boxHeight - 3);
        g.setColor(col_menu2);
        g.drawRect(i + 2, j + 2, k - 5, boxHeight - 5);
        g.setColor(0xffffff);
        midlet.font[0].drawWrapped(g, textMarginX, xmlSrc[2].getHeight() + titleHeight + padding,
                getWidth() - 2 * textMarginX - frameRects[11][2], row, clicount, Texts.strings[tipString], false);
        // The scroll bar is only drawn when there is more than one position.
        if (max > min) {
            // scroll bar with its thumb and the up and down arrows
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(col_menu2);
            g.drawLine(getWidth() - frameRects[10][2] / 2 - 2, xmlSrc[2].getHeight() + titleHeight + padding,
                    getWidth() - frameRects[10][2] / 2 - 2, xmlSrc[2].getHeight() + titleHeight - padding + boxHeight - 1);
            g.setColor(col_menu2);
            // The thumb offset is a whole percentage of the track. On a 100-pixel track with row 3
            // and min 1, max 10, that is 20% or 20 pixels, and the thumb is 10 pixels tall, never
            // less than 1.
            g.fillRect(getWidth() - frameRects[10][2] / 2 - 3,
                    xmlSrc[2].getHeight() + titleHeight + padding + frameRects[10][3] +
                    (boxHeight - 2 * frameRects[10][3] - 2 * padding) * ((row - 1) * 100 / (max - min + 1)) / 100,
                    3,
                    (Math.max(1, (boxHeight - 2 * frameRects[10][3] - 2 * padding) / (max - min + 1))));
            // The up arrow at the top and the down arrow at the bottom are right-aligned one pixel
            // from the edge.
            g.setClip(getWidth() - frameRects[10][2] - 1, xmlSrc[2].getHeight() + titleHeight + padding, frameRects[10][2], frameRects[10][3]);
            g.drawImage(xmlSrc[1], getWidth() - frameRects[10][2] - frameRects[10][0] - 1,
                    xmlSrc[2].getHeight() + titleHeight + padding - frameRects[10][1], 20);
            g.setClip(getWidth() - frameRects[11][2] - 1, xmlSrc[2].getHeight() + titleHeight - padding + boxHeight - frameRects[11][3],
                    frameRects[11][2], frameRects[11][3]);
            g.drawImage(xmlSrc[1], getWidth() - frameRects[11][2] - frameRects[11][0] - 1,
                    xmlSrc[2].getHeight() + titleHeight - padding + boxHeight - frameRects[11][3] - frameRects[11][1], 20);
        }
        g.setClip(0, 0, getWidth(), getHeight());
    }

    private void resetTimer()
    {
        // The time is stored only on the first call while not running; later calls keep it until
        // timerStarted is cleared.
        if (!this.isRunning) {
            if (!this.timerStarted) {
                this.timerStarted = true;
                this.triggerTime = System.currentTimeMillis();
            }
        }
    }
    
    private void activateShootTrigger()
    {
        if (!this.isRunning) {
            // This shares triggerTime with resetTimer, so whichever flag is set later overwrites
            // the earlier time.
            if (!this.shootTriggered) {
                this.shootTriggered = true;
                this.triggerTime = System.currentTimeMillis();
            }
        }
    }

}
