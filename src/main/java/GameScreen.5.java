/*
 * Draws two effects for a 176x208 canvas: a field of drifting coloured particles and a vertically
 * scrolling text page with a scroll bar. initScrollText loads the bar images and text once, sets
 * up one particle row, then sets scrollPos and scrollActive. drawScrollText reads scrollPos to
 * clear the screen and draw the visible lines. initParticles fills static arrays indexed by row
 * and particle. drawParticles reads, moves and wraps those particles, calling drawGlowPixel for
 * each point. Each routine first compares a stored constant with a hash of a nameTable or keyTable
 * entry less an offset, and returns without effect on a mismatch.
 */
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas
implements Runnable {

    private static GameScreen instance;
    private static int mode;
    private static int nextMode;
    private static int tick;
    private static int keyCode;
    private static int keyHeld;
    private static long lastTime;
    private static int frameDelay;
    private static DataInputStream resourceStream;
    private static int[] randomTable;
    private static int[] randomIndexTable;
    private static Graphics graphics;
    /**
     * The four particle arrays are parallel, indexed [row][particle], and are replaced together by
     * initParticles.
     */
    private static int[][] particleX;
    private static int[][] particleY;
    private static int[][] particleSpeed;
    private static int[][] particleFlash;
    private static int areaWidth;
    private static int areaHeight;
    private static String[] scrollLines;
    /**
     * Fixed point with 8 fractional bits; drawScrollText uses only scrollPos >> 8.
     */
    private static int scrollPos;
    private static Image[] scrollBarImages;
    private static boolean scrollActive;
    private static String[] keyTable;
    private static long keyHashOffset;
    private static int checkScrollDrawKey;
    private static long checkDrawParticles;
    private static int checkGlowKey;
    private static long checkInitParticles;
    private static long checkScrollInitKey;
    private static String[] nameTable;
    private static long nameHashOffset;
    private static int checkGlowName = 3172254;
    private static long checkParticles = -1480140048;
    private static int checkScrollInitName = -1620181059;
    private static long checkScrollDrawName = 440077889;

    private static void initParticles(int rows, int count, int width, int height) {
        // Integrity checks: do nothing when the tables don't match
        if (checkParticles != hashName(nameTable[11]) - nameHashOffset) {
            return;
        }
        if (checkInitParticles != hashKey(keyTable[17]) - keyHashOffset) {
            return;
        }
        // Skips reallocation when the area and array shape are unchanged, so repeated calls keep
        // the current particle positions.
        if (areaWidth == width && areaHeight == height && particleX != null && particleX.length == rows && particleX[0].length == count) {
            return;
        }
        areaWidth = width;
        areaHeight = height;
        particleX = new int[rows][];
        particleY = new int[rows][];
        particleSpeed = new int[rows][];
        particleFlash = new int[rows][];
        for (int row = 0; row < rows; row++) {
            particleX[row] = new int[count];
            particleY[row] = new int[count];
            particleSpeed[row] = new int[count];
            particleFlash[row] = new int[count];
            for (int n = 0; n < count; n++) {
                // positions are kept in 1/16 pixel units
                particleX[row][n] = randomPositive() % width << 4;
                particleY[row][n] = randomPositive() % height << 4;
                // Speed is added to the 1/16-pixel x on each moving frame, so a speed of -16 moves
                // a particle one pixel left.
                particleSpeed[row][n] = -1 - randomInt() % 32;
                particleFlash[row][n] = 0;
            }
        }
    }

    private static void drawParticles(int row, int offsetX, int offsetY, boolean move) {
        if (checkParticles != hashName(nameTable[11]) - nameHashOffset) {
            return;
        }
        if (checkDrawParticles != hashKey(keyTable[13]) - keyHashOffset) {
            return;
        }
        if (row >= 0 && row < particleX.length) {
            // Restarts one random particle's flash timer on every call. From 9 it decrements to 8,
            // 7, 6, 5 (black), then 4 down to 0 (white).
            particleFlash[row][randomPositive() % particleFlash[row].length] = 9;
            for (int n = 0; n < particleX[row].length; n++) {
                // Faster particles are brighter: speed -1 gives 37, speed -4 gives 58.
                int level = 30 - 7 * particleSpeed[row][n];
                int blue = level;
                int green = level;
                int red = level;
                // Every third particle at n%3==1 is blue only and at n%3==2 red only; the rest are
                // grey.
                if (n % 3 == 1) {
                    green = 0;
                    red = 0;
                }
                if (n % 3 == 2) {
                    blue = 0;
                    green = 0;
                }
                setColorRgb(red, green, blue);
                if (particleFlash[row][n] > 0) {
                    particleFlash[row][n]--;
                    if (particleFlash[row][n] > 4) {
                        graphics.setColor(0);
                    } else {
                        graphics.setColor(16777215);
                    }
                }
                drawGlowPixel(offsetX + (particleX[row][n] >> 4), offsetY + (particleY[row][n] >> 4));
                if (move) {
                    particleX[row][n] += particleSpeed[row][n];
                    if (particleX[row][n] < 0) {
                        // wrap around to the right edge with a new height and speed
                        particleX[row][n] = areaWidth - 1 << 4;
                        particleY[row][n] = randomPositive() % areaHeight << 4;
                        particleSpeed[row][n] = -4 - randomInt() % 28;
                    }
                }
            }
            return;
        }
    }

    private static void drawGlowPixel(int x, int y) {
        if (checkGlowName != hashName(nameTable[6]) - nameHashOffset) {
            return;
        }
        if (checkGlowKey != hashKey(keyTable[16]) - keyHashOffset) {
            return;
        }
        // A line with equal endpoints draws one pixel in the current colour.
        drawLine(x, y, x, y);
        int color;
        // the four neighbours are drawn at half brightness
        setColorRgb(((color = graphics.getColor()) & 0xff0000) >> 17, (color & 0xff00) >> 9, (color & 0xff) >> 1);
        drawLine(x, y - 1, x, y - 1);
        drawLine(x, y + 1, x, y + 1);
        drawLine(x - 1, y, x - 1, y);
        drawLine(x + 1, y, x + 1, y);
    }

    private static void drawScrollText() {
        if (checkScrollDrawName != hashName(nameTable[13]) - nameHashOffset) {
            return;
        }
        if (checkScrollDrawKey != hashKey(keyTable[0]) - keyHashOffset) {
            return;
        }
        graphics.setColor(0);
        fillRect(0, 0, 176, 208);
        // At the initial scrollPos of 57856 (226 << 8), the first line starts at y 18.
        int lineY = (scrollPos >> 8) - 208;
        for (int line = 0; line < scrollLines.length; line++) {
            // Draws only lines that overlap the 208-pixel height, given 18-pixel line spacing.
            if (lineY > -18 && lineY < 208) {
                drawText(5, lineY, scrollLines[line], 2);
            }
            lineY += 18;
        }
        // Paints the bottom 28 rows over any text in the current colour, keeping text above y 180.
        fillRect(0, 180, 176, 28);
        drawImage(scrollBarImages[0], 165, 70);
        // Thumb y is 75 - 63*offset/(lines*18); with offset 18 and 10 lines it is 75 - 1134/180 =
        // 69.
        drawImage(scrollBarImages[1], 165, 75 - 63 * ((scrollPos >> 8) - 208) / (scrollLines.length * 18));
        drawImage(scrollBarImages[2], 165, 149);
    }

    private static void initScrollText() {
        if (checkScrollInitName != hashName(nameTable[12]) - nameHashOffset) {
            return;
        }
        if (checkScrollInitKey != hashKey(keyTable[19]) - keyHashOffset) {
            return;
        }
        // Images are loaded once and kept for later calls.
        if (scrollBarImages == null) {
            scrollBarImages = new Image[3];
            for (int n = 0; n < 3; n++) {
                scrollBarImages[n] = loadImage(new StringBuffer("scrollBar").append(n).append(".pim").toString(),
                        new StringBuffer("scrollBar").append(n).append(".ppl").toString());
            }
        }
        // One row of 50 particles spread over the full 176x208 screen.
        initParticles(1, 50, 176, 208);
        if (scrollLines == null) {
            // Text is loaded and split only on the first call.
            scrollLines = splitLines(loadText(196608), 2);
        }
        scrollPos = 57856;
        scrollActive = true;
        changeBackground(-1);
    }
}
