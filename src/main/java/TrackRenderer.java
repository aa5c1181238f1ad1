/*
 * Draws a scrolling top-down pitch scene relative to the camera position: tiled ground, an
 * optional backdrop, white line markings, three spot markers and an ellipse. The constructor loads
 * four images and projects the fixed pitchPoints table into pathCoords. drawScene then reads
 * pathCoords through two packed byte tables. The constructor must run before drawScene, and
 * releaseImages drops everything it built.
 */
import javax.microedition.lcdui.Image;

public final class TrackRenderer {
    
    private static final int penaltyArcEndY;
    private static final int penaltyArcAngle;
    /**
     * Arc points at one and two thirds of penaltyArcAngle on a circle of radius 2342, centred at x
     * 10624 in pitchPoints coordinates.
     */
    private static final int arcTwoThirdsOffsetX;
    private static final int arcTwoThirdsOffsetY;
    private static final int arcOneThirdOffsetX;
    private static final int arcOneThirdOffsetY;

    /**
     * pitchPoints reads these values, so this block must stay above its initializer.
     */
    static 
    {
        penaltyArcEndY = TrigTable.fixedScale(3502500);
        penaltyArcAngle = TrigTable.arcAngle((penaltyArcEndY << 8) / 2342);
        arcTwoThirdsOffsetX = (TrigTable.sinOf((2 * penaltyArcAngle) / 3) * 2342) >> 8;
        arcTwoThirdsOffsetY = (TrigTable.cosOf((2 * penaltyArcAngle) / 3) * 2342) >> 8;
        arcOneThirdOffsetX = (TrigTable.sinOf(penaltyArcAngle / 3) * 2342) >> 8;
        arcOneThirdOffsetY = (TrigTable.cosOf(penaltyArcAngle / 3) * 2342) >> 8;
    }

    private static final int pitchPoints[] = { 
        13440, 8704, 0, 8704, 0, -8704, 13440, -8704, 13440, 5161,
        9216, 5161, 9216, -5161, 13440, -5161, 13440, 2345, 12032,
        2345, 12032, -2345, 13440, -2345, 0, 0, 10624, 0, 13184, 8704,
        13259, 8523, 13440, 8448, 13184, -8704, 13218, -8576, 13312,
        -8482, 13440, -8448, 9216, penaltyArcEndY, 10624 - arcTwoThirdsOffsetX, arcTwoThirdsOffsetY,
        10624 - arcOneThirdOffsetX, arcOneThirdOffsetY, 8282, 0, 10624 - arcOneThirdOffsetX,
        -arcOneThirdOffsetY, 10624 - arcTwoThirdsOffsetX, -arcTwoThirdsOffsetY, 9216, -penaltyArcEndY
    };
    private static short pathCoords[];
    /**
     * Each byte is doubled into an entry: entry & 0x3f is an even pathCoords index, and 0x40
     * negates X. Example: bytes 0, 32, 35, 3, 64 trace (13440,8704), its mirror, the mirror of
     * (13440,-8704), (13440,-8704), and back to the start, forming a closed rectangle.
     */
    private static final byte pathIndices[] = { 
        0, 32, 35, 3, 64, 1, 66, 4, 5, 6,
        0xffffff87, 8, 9, 10, 0xffffff8b, 14, 15, 0xffffff90, 17, 18,
        19, 0xffffff94, 21, 22, 23, 24, 25, 26, 0xffffff9b
    };
    /**
     * Doubled, these give entry 24 at (0,0), entry 26 at (10624,0), and entry 90, which is entry
     * 26 with the mirror bit, giving (-10624,0).
     */
    private static final byte spotIndices[] = {
        12, 13, 45
    };
    private static final int cameraCenterX = 792;
    private static final int cameraCenterY = 358;
    private static Image tileImage;
    private static Image mountainImage;
    private static Image grassImage;
    private static Image roadImage;

    public TrackRenderer() {
        GameCanvas.openResource("/w");
        // The four slices use consecutive offset and length pairs (0+1582=1582, 1582+2206=3788,
        // and so on), taken between openResource and closeResource.
        tileImage = GameCanvas.sliceImage(0, 1582);
        mountainImage = GameCanvas.sliceImage(1582, 2206);
        grassImage = GameCanvas.sliceImage(3788, 1536);
        roadImage = GameCanvas.sliceImage(5324, 420);
        GameCanvas.closeResource();
        pathCoords = new short[pitchPoints.length];
        // project each point pair, walking from the end of the table
        for (int i = pitchPoints.length, s = i - 1; i > 1;) {
            int depthCoord = pitchPoints[s--];
            int lateralCoord = pitchPoints[s];
            int dx = (depthCoord * 148) >> 8;
            int dy = (depthCoord * 209) >> 8;
            int scale = 107588608 / (dy + 38101);
            pathCoords[s] = (short)((scale * lateralCoord) >> 16);
            pathCoords[s + 1] = (short)((scale * dx) >> 16);
            s--;
            i -= 2;
        }

    }

    /**
     * Nulls the projected table and images, so the constructor must run again before the next
     * drawScene.
     */
    public static final void releaseImages() {
        pathCoords = null;
        tileImage = null;
        mountainImage = null;
        grassImage = null;
        roadImage = null;
    }
           
    public static final void drawScene() {
        int xOffset;
        int yOffset;
        // Shifts the 88x110 tile grid so it starts in (-88,0] and (-110,0]. For example, cameraX
        // 30 gives -58 and -30 stays -30, so the 3x3 tiles always cover the screen. Anchor 20 is
        // TOP|LEFT.
        int tileX = (xOffset = Camera.cameraX % 88) <= 0 ? xOffset : -(88 - xOffset);
        int x1 = tileX + 88;
        if ((yOffset = Camera.cameraY % 110) > 0) {
            yOffset = -(110 - yOffset);
        }
        int y1 = yOffset + 110;
        GameCanvas.graphics.drawImage(tileImage, tileX, yOffset, 20);
        GameCanvas.graphics.drawImage(tileImage, x1, yOffset, 20);
        GameCanvas.graphics.drawImage(tileImage, tileX + 176, yOffset, 20);
        GameCanvas.graphics.drawImage(tileImage, tileX, y1, 20);
        GameCanvas.graphics.drawImage(tileImage, x1, y1, 20);
        GameCanvas.graphics.drawImage(tileImage, tileX + 176, y1, 20);
        GameCanvas.graphics.drawImage(tileImage, tileX, y1 + 110, 20);
        GameCanvas.graphics.drawImage(tileImage, x1, y1 + 110, 20);
        GameCanvas.graphics.drawImage(tileImage, tileX + 176, y1 + 110, 20);
        int mx = cameraCenterX - Camera.cameraX;
        int my = cameraCenterY - Camera.cameraY;
        // Four 64-wide grass strips cover 256 pixels. The mountain and road appear once normally,
        // then mirrored (transform 2) and right-anchored (24) at the far end.
        if(Camera.showBackdrop) {
            int backdropY = -10 - my;
            int off = mx % 64;
            for(int i = 0; i < 256; i += 64) {
                GameCanvas.graphics.drawImage(grassImage, i - off, backdropY, 20);
            }

            GameCanvas.graphics.drawImage(mountainImage, 163 - mx, backdropY, 20);
            GameCanvas.graphics.drawImage(roadImage, 163 - mx, backdropY + 116, 20);
            GameCanvas.graphics.drawRegion(mountainImage, 0, 0, 94, 116, 2, 1420 - mx, backdropY, 24);
            GameCanvas.graphics.drawImage(roadImage, 1440 - mx, backdropY + 116, 24);
        }

        GameCanvas.graphics.setColor(0xffffff);
        // entries with bit 0x100 redraw their polyline mirrored, bit 0x80 closes it
        int pathStart = 0;
        boolean pathSwapped = false;
        int pathX = 0;
        int pathY = 0;
        x1 = Camera.cameraX;
        y1 = Camera.cameraY;
        int index = 0;
        // On an entry with 0x100 in the first pass, index is reset so the loop replays the
        // polyline from pathStart with X negated. On the replay, the same entry falls through to
        // the 0x180 test, which starts the next polyline.
        for(int count = pathIndices.length; index < count; index++) {
            int entry = pathIndices[index] << 1;
            int pointX;
            if(((entry & 0x40) == 0) ^ pathSwapped)
                pointX = x1 + pathCoords[entry & 0x3f];
            else
                pointX = x1 - pathCoords[entry & 0x3f];
            int pointY = y1 - pathCoords[(entry & 0x3f) + 1];
            if(index != pathStart) {
                // A segment is skipped only when both ends lie left of 0 or both lie at or beyond
                // 176.
                if((pathX >= 0 || pointX >= 0) && (pathX < 176 || pointX < 176)) {
                    GameCanvas.graphics.drawLine(pathX, pathY, pointX, pointY);
                }
                if(!pathSwapped && ((entry & 0x100) != 0)) {
                    index = pathStart - 1;
                    pathSwapped = true;
                    continue;
                }
                if((entry & 0x180) != 0) {
                    pathStart = index + 1;
                    pathSwapped = false;
                    continue;
                }
            }
            pathX = pointX;
            pathY = pointY;
        }

        for(int spotIndex = spotIndices.length; --spotIndex >= 0;) {
            int entry = spotIndices[spotIndex] << 1;
            int pointX;
            if((entry & 0x40) == 0) {
                pointX = x1 + pathCoords[entry];
            } else {
                entry &= 0x3f;
                pointX = x1 - pathCoords[entry];
            }
            // Accepts centres from -1 to 176 so that a 3x3 square partly on screen is still drawn.
            if(pointX >= -1 && pointX < 177) {
                GameCanvas.graphics.fillRect(pointX - 1, y1 - pathCoords[entry + 1] - 1, 3, 3);
            }
        }

        // The 200x116 ellipse around the camera origin is drawn only when its bounding box can
        // reach the visible area.
        if(x1 < 276 && x1 >= -100 && y1 < 239 && y1 >= -35) {
            GameCanvas.graphics.drawArc(x1 - 100, y1 - 55, 200, 116, 0, 360);
        }
    }
}
