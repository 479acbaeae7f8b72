import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public int gameState = 1;
    public int frameDelay = 70;
    public boolean paused = false;
    public int columns;
    public int rowCount;
    public Image[] images = null;
    public Image[] frames = null;
    public int[][] sprites = null;
    public int spriteCount = 0;
    public int[][] cells;
    public int animFrame2 = 0;
    public int charSize;

    // 页面/滚动状态
    public int menuScroll;   
    public int menuTop;      
    public int menuMax;      
    public boolean buttonPressed; 

    // 逐字显示相关
    public int charStart, charEnd;
    public int linesScrolled;  
    public boolean active;   
    public boolean finished;

    // 分块淡入/淡出
    public int charIndex2, charLimit;

    private void collectObjects() {
        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rowCount; y++) {
                int cell = cells[y][x];
                // The top byte of a cell holds its object type and the low 24 bits hold the tile,
                // so cells must be filled before this runs.
                int bgType = (cell >> 24) & 0xFF;

                if (bgType != 0) {
                    switch (bgType) {
                    // Type 1 spawns a sprite 23 px per cell and 19 px above its cell; sprites
                    // needs a free row at spriteCount for each one.
                    case 1:
                        sprites[spriteCount][0] = 1;
                        sprites[spriteCount][1] = x * 23;
                        sprites[spriteCount][2] = y * 23 - 19;
                        sprites[spriteCount][3] = 0;
                        sprites[spriteCount][4] = 0;
                        sprites[spriteCount][5] = 1;
                        sprites[spriteCount][6] = 0;
                        sprites[spriteCount][7] = 0;
                        sprites[spriteCount][8] = 2;
                        sprites[spriteCount][9] = 0;
                        sprites[spriteCount][10] = 0;
                        sprites[spriteCount][11] = 20;
                        sprites[spriteCount][12] = 20;
                        spriteCount++;
                        
                        // Clearing the type byte keeps the tile and stops a later call from
                        // spawning the same sprite again.
                        cells[y][x] = (cell & 0x00ffffff);
                        break;
                    }
                }
            }
        }
    }

    private void resetTextState() {
        this.menuScroll = 0;
        this.menuTop = 0;
        // menuMax is the pixel step the scroll advances per frame in drawTextPage.
        this.menuMax = 2;
        this.buttonPressed = false;
        this.charStart = 0;
        this.charEnd = 0;
        this.linesScrolled = 0;
        this.active = true;
        this.finished = false;
    }

    /**
     * 绘制一页/从当前滚动位置起的文本网格
     * pageNo == -1 表示从 menuScroll 作为“页计数”开始绘制
     */
    private boolean drawTextPage(
            Graphics g,
            String allchar,
            byte widthChar, byte lineGap, byte charGap,
            byte needRepaintFullScr,
            int x, int y, int w, int h,
            int pageNo, boolean bgfill) {

        int begin_str = 0;
        int chars = 0;
        boolean finished_ = false;
        if (allchar == null) return false;

        char[] achar = allchar.toCharArray();
        int width_char = widthChar + charGap;
        int height_char = lineGap + needRepaintFullScr;
        int char_per_line = w / width_char;
        int char_per_row = h / height_char;
        // Centre the grid in the leftover space, e.g. w=100, width_char=12 gives 8 per line, 4 px
        // spare, x moves right by 2.
        x = x + (w - char_per_line * width_char) / 2;
        y = y + (h - char_per_row * height_char) / 2;
        int curScrollType = menuScroll;
        if (pageNo != -1) curScrollType = char_per_line * char_per_row * pageNo;

        // 计算当前可见区范围
        int[] pageInfo = findPageRange(achar, curScrollType, char_per_line, char_per_row);
        begin_str = pageInfo[0];
        chars = pageInfo[1];

        // When scrolling, one extra line is drawn so the row sliding in at the bottom is already
        // there; the clip hides its overflow.
        if (bgfill) {
            if (pageInfo[0] + pageInfo[1] >= achar.length) {
                finished_ = true;
            } else if ((pageInfo[0] + pageInfo[1] + char_per_line) >= achar.length) {
                chars += (achar.length - pageInfo[0] - pageInfo[1]);
            } else {
                chars += char_per_line;
            }
        } else {
            if (pageInfo[0] + pageInfo[1] >= achar.length) {
                finished_ = true;
            }
        }

        int char_count = finished_ ? achar.length : begin_str + chars;
        int row = 1, col = 1;
        int yOffset = menuTop;

        if (bgfill) {
            g.setClip(x, y, width_char * char_per_line, height_char * char_per_row);
        }

        for (int i = pageInfo[0]; i < char_count; i++) {
            // '\r' is taken as a two-character break, so the character after it is skipped too.
            if (achar[i] == '\r') {
                row++;
                col = 1;
                i++;
                continue;
            }

            int currentByteY = y + height_char * (row - 1) - yOffset;
            int currentByteX = x + width_char * ((col - 1) % char_per_line);

            // 阴影
            g.setColor(0x00000000);
            g.drawChar(achar[i], currentByteX + 1, currentByteY + 1, Graphics.TOP | Graphics.LEFT);

            // 本体
            g.setColor(0x00ffffff);
            g.drawChar(achar[i], currentByteX, currentByteY, Graphics.TOP | Graphics.LEFT);

            // 行尾处理
            if ((col % char_per_line == 0)) {
                row++;
                col = 0;
                // A wrap that lands right before a break skips that break, so no empty row is
                // drawn.
                if ((i + 1) < char_count && achar[i + 1] == '\r') i += 2;
            }
            col++;
        }

        // 若允许滚动，则为下一帧累计滚动量
        if (bgfill && !finished_) {
            // menuTop moves up menuMax px per frame; after a full line height one more row is
            // dropped, e.g. height 16 and step 2 give 8 frames per row.
            menuTop += menuMax;
            if (menuTop >= height_char) {
                menuTop = 0;
                menuScroll++;
            }
        }
        return finished_;
    }

    /**
     * Returns {start offset, character count} of the visible page; the start is the count taken up
     * by the first curScrollType rows.
     */
    private int[] findPageRange(char[] a, int curScrollType, int char_per_line, int char_per_row) {
        int char_count = 0;
        int row = 1, col = 1;

        if (a == null) return null;

        int begin_str;
        if (curScrollType == 0) begin_str = 0;
        else begin_str = findPageRange(a, 0, char_per_line, curScrollType)[1];

        for (int i = begin_str; i < a.length; i++) {
            if (a[i] == '\r') {
                // Counts the break and the character after it, matching the skip in the drawing
                // loops.
                char_count += 2;
                row++;
                col = 1;
                i++;
                if (row > char_per_row) break;
                continue;
            }

            if ((col > 0) && (col % char_per_line == 0)) {
                row++;
                col = 0;
                if ((i + 1) < a.length && a[i + 1] == '\r') {
                    char_count += 2;
                    i += 2;
                }
            }

            char_count++;
            if (row > char_per_row) break;
            col++;
        }
        return new int[]{begin_str, char_count};
    }

    /**
     * 逐行绘制文本，返回是否完成
     */
    private boolean drawTextLines(Graphics g, char[] achar, byte char_per_line, byte char_per_line_row,
            int x, int y, int charGap, int lineGap) {
        int row = 0, col = 0;

        boolean finished_ = false;

        if (achar == null) return true;

        int begin = charStart;
        int os = char_per_line_row * char_per_line;
        // Only up to charEnd is drawn, so text appears one character per call while active.
        int end = ((begin + os) > achar.length) ? achar.length : (begin + os);
        end = (charEnd < end) ? charEnd : end;

        if (charEnd > achar.length - 1) {
            finished_ = true;
        } else if (active) {
            charEnd++;
        }

        for (int i = begin; i < end; i++) {
            if (achar[i] == '\r') {
                row++;
                col = 0;
                if (linesScrolled < row) {
                    linesScrolled++;
                    // At a break that fills the last row, the next page starts just past this
                    // break.
                    if (linesScrolled == char_per_line_row) {
                        linesScrolled = 0;
                        charEnd++;
                        charStart = charEnd;
                        return false;
                    }
                }
                if (row > char_per_line_row - 1) break;
                continue;
            }
            
            // '\n' returns to column 0 without adding a row.
            if (achar[i] == '\n') {
                col = 0;
                continue;
            }

            g.drawChar(achar[i], (x + charGap * (col % char_per_line)), (y + lineGap * row), Graphics.TOP | Graphics.LEFT);
            col++;

            if ((col % char_per_line == 0) && col != 0) {
                row++;
                if (linesScrolled < row) {
                    linesScrolled++;
                    if (linesScrolled == char_per_line_row) {
                        // A page filled by wrapping halts the reveal until animFrame2 becomes
                        // non-zero, then restarts one character back.
                        finished = true;
                        active = false;
                        return false;
                    }
                }
                if (row > char_per_line_row - 1) break;
            }
            
            if (finished && (animFrame2 != 0)) {
                linesScrolled = 0;
                charStart = charEnd - 1;
                finished = false;
                active = true;
                return false;
            }
        }
        // True only once charEnd has passed the last character.
        return finished_;
    }

    // 简单分块淡入/淡出
    private boolean drawFadeStep(Graphics g, boolean mode) {
        int x, y;
        g.setColor(0x00000000);
        if (mode) {
            // A 9 by 11 grid of 16 px cells covers 144 by 176 px; squares grow 2 px per call and
            // return true after 9 calls, resetting to 0.
            for (y = 0; y < 11; y++) {
                for (x = 0; x < 9; x++) {
                    g.fillRect(16 * x, 16 * y, charIndex2, charIndex2);
                }
            }
            charIndex2 += 2;
            if (charIndex2 > 16) {
                charIndex2 = 0;
                return true;
            }
        } else {
            // charLimit has to start at 16; squares shrink 2 px per call and it is reset to 16 for
            // the next run.
            for (y = 0; y < 11; y++) {
                for (x = 0; x < 9; x++) {
                    g.fillRect(16 * x, 16 * y, charLimit, charLimit);
                }
            }
            charLimit -= 2;
            if (charLimit < 0) {
                charLimit = 16;
                return true;
            }
        }
        return false;
    }
}
