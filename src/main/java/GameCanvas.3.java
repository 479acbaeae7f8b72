import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public int stage = 1;
    public int level = 1;

    public int groundY = 70;
    public Random random = new Random();


    public boolean paused2 = false;

    public boolean gameOver2 = false;

    public int rowCount;

    /**
     * Index 0 is x and index 1 is y, in world pixels. The camera uses the same layout.
     */
    private int[] playerPos = new int[2];


    private int[] cameraPos = new int[2];


    public PlayerState hero = new PlayerState();


    public boolean isBigForm = false;

    public int playerWidth = 29;

    public int playerHeight = 29;


    public int direction;


    public int verticalStep = 0;


    public int counter;


    private static Image createImageSafe(byte[] imageData, int offset, int length) {
        Image image = null;
        try {
            image = Image.createImage(imageData, offset, length);
        } catch (Exception e) {
        }

        return image;
    }


    // The resource holds an image count followed by length-prefixed image data;
    // index -1 loads every image, otherwise only the image at that index is loaded.
    private Image[] loadLevels(String levelFileName, int index) {
        DataInputStream levelDataStream = null;
        byte[] buffer = null;
        Image[] levelImages = (Image[])null;

        try {
            levelDataStream = new DataInputStream(this.getClass().getResourceAsStream(levelFileName));
            int levelCount = levelDataStream.readInt();
            levelImages = new Image[levelCount];

            for(int imageIndex = 0; imageIndex < levelCount; ++imageIndex) {
                int levelDataLength = levelDataStream.readInt();
                if (index == -1) {
                    buffer = new byte[levelDataLength];
                    levelDataStream.read(buffer);
                    levelImages[imageIndex] = createImageSafe(buffer, 0, levelDataLength);

                    // Decoding is retried up to 10 more times with the same bytes. An entry still
                    // null after that stays null in the returned array.
                    for(int attempt = 10; levelImages[imageIndex] == null && attempt > 0; --attempt) {
                        levelImages[imageIndex] = createImageSafe(buffer, 0, levelDataLength);
                    }
                } else if (imageIndex != index) {
                    // Entries before and after the wanted index are skipped by their length
                    // prefix, so the stream stays aligned on the next count.
                    levelDataStream.skip((long)levelDataLength);
                } else if (imageIndex == index) {
                    buffer = new byte[levelDataLength];
                    levelDataStream.read(buffer);
                    levelImages[imageIndex] = createImageSafe(buffer, 0, levelDataLength);

                    for(int attempt = 10; levelImages[imageIndex] == null && attempt > 0; --attempt) {
                        levelImages[imageIndex] = createImageSafe(buffer, 0, levelDataLength);
                        Thread.yield();
                        // The selected-image path waits 100 ms between its up to 10 retries,
                        // unlike the load-all path.
                        Thread.sleep(100L);
                    }
                }
            }

            levelDataStream.close();
            return levelImages;
        } catch (Exception e) {
        } finally {
            // This runs after every load, even when it fails, to release the byte buffers.
            System.gc();
        }

        return levelImages;
    }

    private Image loadImage(String imageFileName, int index) {
        try {
            DataInputStream imageStream = new DataInputStream(this.getClass().getResourceAsStream(imageFileName));
            int imageCount = imageStream.readInt();
            Image levelImage = null;

            for(int i = 0; i < imageCount; ++i) {
                int imageSize = imageStream.readInt();
                byte[] imageData;
                if (i != index) {
                    imageStream.skip((long)imageSize);
                } else if (i == index) {
                    imageData = new byte[imageSize];
                    imageStream.read(imageData);
                    levelImage = Image.createImage(imageData, 0, imageSize);
                }
            }

            return levelImage;
        } catch (Exception e) {
            // Returns null on any error. It also returns null when the index is not below the
            // stored count.
            return null;
        }
    }


    // Returns the first visible tile row and column and the visible row and column counts.
    private int[] visibleTileRange() {
        int[] startTile = new int[2];
        // A negative camera position starts at tile 0 instead of a negative index.
        startTile[0] = this.cameraPos[1] > 0 ? this.cameraPos[1] / 23 : 0;
        startTile[1] = this.cameraPos[0] > 0 ? this.cameraPos[0] / 23 : 0;
        int[] endTile = new int[]{(this.cameraPos[1] + 160) / 23, (this.cameraPos[0] + 128) / 23};
        // This value counts columns across the 128-pixel width, from cameraPos[0]. The later width
        // counts rows across the 160-pixel height. Stages 0 and 1 add 3 extra columns.
        int height = endTile[1] - startTile[1] + 1;
        if (this.stage == 1 || this.stage == 0) {
            height = endTile[1] - startTile[1] + 1 + 3;
        }

        int width = endTile[0] - startTile[0] + 1;
        // When the right edge falls exactly on a tile boundary, that column is not visible. With
        // cameraPos[0] = 10, the sum is 138, which is 6 * 23, so column 6 is dropped.
        if ((this.cameraPos[0] + 128) % 23 == 0) {
            --height;
        }

        if ((this.cameraPos[1] + 160) % 23 == 0) {
            --width;
        }

        return new int[]{startTile[0], startTile[1], height, width};
    }


    private int[] toRelative(int[] worldPos) {
        return new int[]{worldPos[0] - this.cameraPos[0], worldPos[1] - this.cameraPos[1]};
    }


    private static void drawSprite(Graphics graphics, Image sourceImage, int x, int y, int srcX, int srcY, int width, int height, int transform) {
        if (sourceImage == null) {
            // A missing image draws a 10x10 white square instead of failing.
            graphics.setColor(16777215);
            graphics.fillRect(x, y, 10, 10);
        } else {
            // The whole image is shifted so that (srcX, srcY) lands at (x, y). The clip then keeps
            // only the width by height cell.
            int drawX = x - srcX;
            int drawY = y - srcY;
            graphics.setClip(x, y, width, height);
            if (transform != 0) {
                // Anchor 20 is TOP | LEFT.
                graphics.drawRegion(sourceImage, srcX, srcY, sourceImage.getWidth(), sourceImage.getHeight(), transform, drawX, drawY, 20);
            } else {
                graphics.drawImage(sourceImage, drawX, drawY, 20);
            }

            // Restores the full 128x160 screen clip for later drawing.
            graphics.setClip(0, 0, 128, 160);
        }

    }


    private void avalancheEffect() {
        if (hero.state != 2) {
            this.verticalStep = 16;
            int heightToCheck = this.playerWidth - 25;

            int feetOffset = 10;
            if (this.isBigForm) {
                heightToCheck = 16;
                feetOffset = 20;
            }

            int[] feetPos = new int[]{this.playerPos[0] + feetOffset, this.playerPos[1]};
            int[] newPlayerPos;
            if (this.stage == 2) {
                if (this.isBigForm) {
                    newPlayerPos = this.clipMove(feetPos, heightToCheck, this.playerHeight - 11 - 4, 0, this.verticalStep, 2, 0);
                } else {
                    newPlayerPos = this.clipMove(feetPos, heightToCheck, this.playerHeight - 11, 0, this.verticalStep, 2, 0);
                }
            } else if (this.isBigForm) {
                newPlayerPos = this.clipMove(feetPos, heightToCheck, this.playerHeight - 4, 0, this.verticalStep, 2, 0);
            } else {
                newPlayerPos = this.clipMove(feetPos, heightToCheck, this.playerHeight, 0, this.verticalStep, 2, 0);
            }

            // verticalStep becomes the distance clipMove actually allowed, so the camera scrolls
            // by the same amount.
            this.verticalStep = newPlayerPos[1] - this.playerPos[1];
            this.playerPos[1] = newPlayerPos[1];
            if (this.toRelative(this.playerPos)[1] >= 60) {
                // The camera scrolls only while its bottom edge stays inside the map of rowCount *
                // 23 pixels. For example, with 20 rows (460 pixels), a camera at 290 with a step
                // of 16 gives 466, so it does not move.
                if (this.cameraPos[1] + this.verticalStep + 160 < this.rowCount * 23) {
                    this.cameraPos[1] += this.verticalStep;
                }

            }
        }
    }


    // Like avalancheEffect, but keeps the player between 23 and 90 pixels from the top of the view.
    private void clampedFall() {
        if (hero.state != 2) {
            this.verticalStep = 4;
            int heightToCheck = this.playerWidth - 25;

            int feetOffset = 15;
            if (this.isBigForm) {
                heightToCheck = 20;
                feetOffset = 32;
            }

            int[] feetPos = new int[]{this.playerPos[0] + feetOffset, this.playerPos[1]};
            int[] newPlayerPos;
            if (this.stage == 2) {
                if (this.isBigForm) {
                    newPlayerPos = this.clipMove(feetPos, heightToCheck, this.playerHeight - 11 - 4, 0, this.verticalStep, 2, 0);
                } else {
                    newPlayerPos = this.clipMove(feetPos, heightToCheck, this.playerHeight - 11, 0, this.verticalStep, 2, 0);
                }
            } else if (this.isBigForm) {
                newPlayerPos = this.clipMove(feetPos, heightToCheck, this.playerHeight - 4, 0, this.verticalStep, 2, 0);
            } else {
                newPlayerPos = this.clipMove(feetPos, heightToCheck, this.playerHeight, 0, this.verticalStep, 2, 0);
            }

            this.verticalStep = newPlayerPos[1] - this.playerPos[1];
            this.playerPos[1] = newPlayerPos[1];
            // The clamps run before the camera check. A player pinned at 90 is still at or below
            // 60, so the camera keeps following.
            if (this.toRelative(this.playerPos)[1] >= 90) {
                this.playerPos[1] = 90 + this.cameraPos[1];
            }

            if (this.toRelative(this.playerPos)[1] <= 23) {
                this.playerPos[1] = 23 + this.cameraPos[1];
            }

            if (this.toRelative(this.playerPos)[1] >= 60) {
                if (this.cameraPos[1] + this.verticalStep + 160 < this.rowCount * 23) {
                    this.cameraPos[1] += this.verticalStep;
                }

            }
        }
    }


}
