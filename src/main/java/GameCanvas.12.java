import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {


    /*Fields*/


    public static Sprite[] objects;
    public static Sprite focusObject;
    public static Sprite barSprite;
    public static Sprite activeEntity;
    public static Sprite bannerSprite;
    private static Sprite bombSprite;
    private static int entityCount;
    public static Sprite[] actors;
    public static Sprite activeScreen = null;
    public static byte currentLayer = -1;
    private static int layerMinX;
    private static int layerMaxX;
    private static int layerMinY;
    private static int layerMaxY;
    private static int animFrame;
    private static int[] layerWidths;
    private static int[] layerOffsetX;
    private static int[] layerOffsetY;
    public static byte[][] tileData;//data per layer per tile
    public static int tileSize;
    private static short[] itemData;
    private static byte[] enemyTypes;
    public static byte[][] dialogLines;
    public static short cameraX;
    public static short cameraY2;
    public static short[] bounds = new short[4];
    public static Sprite[][] spriteGrid;
    public static boolean paused2;
    public static byte screenState = -4;
    private static int[] records;
    private static byte difficulty;
    private static Image hudImage;
    private static Graphics hudGraphics;
    private static boolean firstRun = true;
    private static byte maxMenuIndex = 0;
    private static byte currentLevel = 0;
    private static Image hudImage2;
    private static int recordCount;
    private static GlyphSet[] activeBanks = new GlyphSet[2];
    private static short[][] templates;
    private static byte[][][] tileLayers;
    private static int bufferWidth;
    private static int bufferHeight;
    private static byte[][] tileFlips;
    private static int bonusTimer;
    private static int counter;
    private static byte[] alertTimers;
    private static short[] alertIds;
    private static boolean eventPending;
    public static byte gameMode;
    private static byte[][] tempBuffer;
    private static Image clockImage;
    private static int barValue;
    public static int[] counters;
    private static int lastHudValue;
    private static boolean inputPaused;
    private static int currentTrack;
    private static byte[][] animData;
    private static Player musicPlayer;
    public static Sprite[] overlays;
    public static int overlayCount;
    public static int lives;
    private static int keyDownBits;
    private static int keyUpBits;
    private static int lastTick;
    public static int[] scores;
    public static boolean showHiddenTiles;


    private static Sprite readSprite(int id, DataInputStream stream, int size) throws IOException {
        int templateIndex = readValue(stream, 3);
        int overrides = readValue(stream, 3);
        // The size bookkeeping treats a kind-3 read as one byte and a kind-1 read as two. The four
        // bounds cost 8 and x/y cost 4.
        size -= 2;
        short flags;
        // the override bits select which template values are read from the stream
        if ((overrides & ~0x7f) != 0) {
            flags = (short) readValue(stream, 1);
            size -= 2;
        } else {
            // Template rows are laid out as flags, kind, depth, four bounds, then default params
            // from index 7 on.
            flags = templates[templateIndex][0];
        }
        Sprite sprite;
        // Bit 0x1000 is tested before 0x100, so flags with both bits set build a Squad.
        if ((flags & 0x1000) != 0) {
            sprite = new Squad();
        } else if ((flags & 0x100) != 0) {
            sprite = new Entity();
        } else {
            sprite = new Sprite();
        }
        sprite.id = (short) id;
        sprite.flags = flags & 0xffff;
        sprite.kind = (byte) templates[templateIndex][1];
        if ((overrides & 0x40) != 0) {
            sprite.depth = (byte) readValue(stream, 3);
            size--;
        } else {
            sprite.depth = (byte) templates[templateIndex][2];
        }
        sprite.bounds = new short[4];
        if ((overrides & 0x20) != 0) {
            sprite.bounds[0] = (short) readValue(stream, 1);
            sprite.bounds[1] = (short) readValue(stream, 1);
            sprite.bounds[2] = (short) readValue(stream, 1);
            sprite.bounds[3] = (short) readValue(stream, 1);
            size -= 8;
        } else {
            sprite.bounds[0] = templates[templateIndex][3];
            sprite.bounds[1] = templates[templateIndex][4];
            sprite.bounds[2] = templates[templateIndex][5];
            sprite.bounds[3] = templates[templateIndex][6];
        }
        sprite.x = (short) readValue(stream, 1);
        sprite.y = (short) readValue(stream, 1);
        size -= 4;
        int paramCount = templates[templateIndex].length - 7;
        sprite.params = new short[paramCount];
        System.arraycopy(templates[templateIndex], 7, sprite.params, 0, paramCount);
        // each remaining entry holds a parameter slot in bits 11-14, an 11-bit value and a sign bit
        int entryCount = size >> 1;
        for (int k = 0; k < entryCount; k++) {
            short entry;
            // Worked example: entry 0x8805 gives slot (0x0800 >> 11) = 1 and value 5, and because
            // the short is negative the sign bit makes params[1] = -5. This is sign and magnitude,
            // not two's complement. The slot must be below paramCount.
            int slot = ((entry = (short) readValue(stream, 1)) & 0x7800) >> 11;
            sprite.params[slot] = (short) (entry & 0x7ff);
            if ((entry & ~0x7fff) != 0) {
                sprite.params[slot] = (short) -sprite.params[slot];
            }
        }
        // The template must supply at least one param (row length 8 or more), or this index fails.
        sprite.state = sprite.params[0];
        return sprite;
    }


    public static final void drawHud(int type, int index, int arg2) {
        if (hudImage == null) {
            hudImage = Image.createImage(240, 21);
            hudGraphics = hudImage.getGraphics();
        }
        switch (type) {
            case 0:
                hudGraphics.setColor(9290478);
                hudGraphics.drawLine(0, 0, 240, 0);
                hudGraphics.setColor(3431020);
                hudGraphics.fillRect(0, 1, 240, 20);
                barSprite.setAnim(5, 0, 113, 22);
                barSprite.draw(hudGraphics, true);
                barSprite.setAnim(4, 0, 135, 22);
                barSprite.draw(hudGraphics, true);
                barSprite.setAnim(6, 0, 76, 22);
                barSprite.draw(hudGraphics, true);
                barSprite.setAnim(4, 0, 98, 22);
                barSprite.draw(hudGraphics, true);
                break;
            case 2:
                if (activeScreen == null) {
                    // The ammo frame is capped at 8 in mode 8 and at 2 in mode 2.
                    if (gameMode == 8 && arg2 > 8) {
                        arg2 = 8;
                    } else if (gameMode == 2 && arg2 > 2) {
                        arg2 = 2;
                    }
                    if (index == 0) {
                        barSprite.setAnim(4, arg2, 135, 22);
                        barSprite.draw(hudGraphics, true);
                        break;
                    }
                    barSprite.setAnim(4, arg2, 98, 22);
                    barSprite.draw(hudGraphics, true);
                }
                break;
            case 3:
                if (activeScreen == null) {
                    if (arg2 > 0) {
                        // Health above 180, 132 and 66 picks anims 1, 40 and 41, and anything
                        // lower picks 42. Index 2 draws at x = 150 + 44 = 194.
                        if (arg2 > 180) {
                            barSprite.setAnim(1, 0, 150 + (index * 22), 22);
                        } else if (arg2 > 132) {
                            barSprite.setAnim(40, 0, 150 + (index * 22), 22);
                        } else if (arg2 > 66) {
                            barSprite.setAnim(41, 0, 150 + (index * 22), 22);
                        } else {
                            barSprite.setAnim(42, 0, 150 + (index * 22), 22);
                        }
                        barSprite.draw(hudGraphics, true);
                    } else if (index > -1) {
                        barSprite.setAnim(3, 0, 150 + (index * 22), 22);
                        barSprite.draw(hudGraphics, true);
                    }
                }
                break;
            case 5:
                // Cases 5 and 8 redraw only on a changed value. Returning early skips the trailing
                // bar draw and leaves counters[7] untouched, as case 6 does.
                if (arg2 != lastHudValue) {
                    lastHudValue = arg2;//write the new value over the old
                    drawHud(6, 0, 0);//clear the bar with black
                    hudGraphics.setColor(-9993830);
                    hudGraphics.drawLine(0, 1, 240, 1);
                    drawText(hudGraphics, arg2, Fonts.hud, 2, 17, 0, 1);
                    break;
                }
                return;
            case 6:
                hudGraphics.setClip(0, 0, 240, 21);
                hudGraphics.setColor(arg2);
                hudGraphics.fillRect(0, 0, 240, 21);
                return;
            case 7: {
                // -2 forces the next case 5 or 8 call to redraw whatever value it gets.
                lastHudValue = -2;
                drawHud(0, 0, 0);
                drawHud(9, 0, 0);
                drawHud(2, 0, Squad.ammoCounts[0]);
                drawHud(2, 1, Squad.ammoCounts[1]);

                int slot = Squad.nextSlot;
                while (--slot >= 0) {
                    // Bit 0x800 is masked off the slot timer to get the actor index.
                    Squad member = (Squad) actors[Squad.slotTimers[slot] & ~0x800];
                    drawHud(3, member.chainIndex, ((Sprite) member).health);
                }
                break;
            }
            case 8:
                if (arg2 != lastHudValue) {
                    drawHud(6, 0, 0);
                    hudGraphics.setColor(-9993830);
                    hudGraphics.drawLine(0, 1, 240, 1);
                    lastHudValue = arg2;
                    drawText(hudGraphics, arg2, Fonts.hud, 2, 17, 0, 1);
                    break;
                }
                return;
            case 9:
                if (Squad.mode == 0) {
                    barSprite.setAnim(37, 0, 21, 22);
                } else if (Squad.mode == 8) {
                    barSprite.setAnim(38, 0, 21, 22);
                } else if (Squad.mode == 1) {
                    barSprite.setAnim(39, 0, 21, 22);
                }
                barSprite.draw(hudGraphics, true);
                break;
            default:
                break;
        }
        // Every case that reaches here redraws anim 7 and sets counters[7].
        barSprite.setAnim(7, 0, 14, 21);
        barSprite.draw(hudGraphics, true);
        counters[7] = 1;
    }


    public static final void queueEvent(int id, byte layer, int val) {
        if (!paused2) {
            if (layer == 1) {
                // An alert on layer 1 is dropped while counters[4] is set and its timer still
                // runs. The other layers use eventPending the same way.
                if (counters[4] > 0 && alertTimers[layer] > 0) {
                    return;
                }
                counters[4] = 1;
                GameCanvas.setState((byte) 0x02, 0x14);
                switch (id) {
                    case 49:
                    case 50:
                        if (Squad.hoverTarget != null && Squad.hoverTarget.state == 7 && Squad.actionTimer < 0) {
                            Squad.interactPending = true;
                        }
                        break;
                    default:
                        break;
                }
                playMusic(-1);
            } else {
                if (id == 46) {
                    playMusic(1);
                }
                if (eventPending && alertTimers[layer] > 0) {
                    return;
                }
                eventPending = true;
            }
            // layer indexes alertTimers and alertIds directly, so it must be within both arrays.
            alertTimers[layer] = 20;
            alertIds[layer] = (short) id;
        }
    }


    private static void loadMusic(int id) {
        try {
            if (id > -1) {
                ByteArrayInputStream is = new ByteArrayInputStream(animData[id]);
                if (id < 0) {
                    musicPlayer = Manager.createPlayer(is, "audio/x-wav");
                } else {
                    musicPlayer = Manager.createPlayer(is, "audio/midi");
                }

                musicPlayer.realize();
                musicPlayer.addPlayerListener(GloftRSVE.canvas);
                return;
            }
            DataInputStream dis = new DataInputStream("/s".getClass().getResourceAsStream("/s"));
            animData = new byte[dis.readUnsignedByte()][];

            for (int x = 0; x < animData.length; x++) {

                int size = dis.readUnsignedShort();

                // only the tracks needed for the current screen state and difficulty are kept
                int mask = (1 << x) & (screenState != 0x18 ? 98305 : difficulty > 5 ? 221651 : difficulty == 0 ? 221659 : 614867);
                if ((mask) != 0) {
                    animData[x] = new byte[(int) size];
                    dis.read(animData[x], 0, size);
                    continue;
                }
                dis.skipBytes(size);
            }
            dis.close();
            currentTrack = -1;
            return;
        } catch (Exception e) {
            return;
        }
    }


    public static final void playMusic(int id) {
        try {

            if (!inputPaused || id < 0) {
                return;
            }
            // A lower-numbered track never interrupts one that is still playing, and asking for
            // the current id again does nothing.
            if (id >= 0 && (musicPlayer == null || (id > currentTrack || (id < currentTrack
                    && musicPlayer.getState() != Player.STARTED)))) {
                stopMusic(0);
                if (musicPlayer != null) {
                    musicPlayer.close();
                    musicPlayer = null;
                }
                // This is reset before loading, so a failed load leaves no track recorded and the
                // next request retries.
                currentTrack = -1;
                loadMusic(id);
                musicPlayer.start();
                currentTrack = id;
            }
        } catch (Exception e) {
        }
    }


    public final void playerUpdate(Player player, String event, Object eventData) {
        try {
            // Clearing the track here lets playMusic start any track once the current one has
            // ended or stopped.
            if (event == "endOfMedia" || event == "stopped") {
                currentTrack = -1;
            }
        } catch (Exception e) {
        }
    }


    public static final void stopMusic(int id) {
        try {
            if (musicPlayer != null) {
                try {
                    // 400 is Player.STARTED. Only a started player is stopped, and the player is
                    // kept so playMusic can close or reuse it. The id is not used.
                    if (musicPlayer.getState() == 400) {
                        musicPlayer.stop();
                    }
                } catch (MediaException e) {
                }
                return;
            }
        } catch (Exception e) {
        }
    }


    private static void drawTiles(Graphics graphics, int left, int top, int right, int bottom) {
        // the back buffer wraps around in both directions
        int startX = (left * tileSize + bufferWidth) % bufferWidth;
        int drawY = (top * tileSize + bufferHeight) % bufferHeight;
        for (int row = top; row <= bottom; row++) {
            int drawX = startX;
            for (int col = left; col <= right; col++) {
                int tile;
                if (col >= layerMinX && col < layerMaxX && row >= layerMinY && row < layerMaxY) {
                    tile = (row - layerOffsetY[currentLayer]) * layerWidths[currentLayer] + col - layerOffsetX[currentLayer];
                } else {
                    tile = -1;
                }
                // While paused2 is set, only tiles with bit 0x40 are drawn and every other cell
                // goes black.
                if (paused2 && tile != -1 && (tileData[currentLayer][tile] & 0x40) == 0) {
                    tile = -1;
                }
                graphics.setClip(drawX, drawY, tileSize, tileSize);
                if (tile >= 0 && (showHiddenTiles || (tileData[currentLayer][tile] & 0x20) == 0)) {
                    byte flipBits = tileFlips[currentLayer][tile >> 1];
                    // Bank 1 is drawn before bank 0, so bank 0 lands on top. An empty bank 1
                    // clears the cell to black first. An empty bank 0 leaves bank 1 as drawn.
                    for (int bank = 1; bank >= 0; bank--) {
                        byte glyph;
                        if ((glyph = tileLayers[currentLayer][bank][tile]) != -1) {
                            int glyphIndex = glyph & 0xff;
                            graphics.setClip(drawX, drawY, tileSize, tileSize);
                            int transform = 0;
                            // two flip bits per bank, two tiles per byte
                            int bit = 1 << 5 - ((tile & 1) << 2) + (bank << 1);
                            if ((flipBits & bit) != 0) {
                                transform = 1;
                            }
                            if ((flipBits & bit >> 1) != 0) {
                                transform |= 2;
                            }
                            activeBanks[bank].drawTile(graphics, glyphIndex, drawX, drawY, transform);
                        } else if (bank > 0) {
                            graphics.setColor(0);
                            graphics.fillRect(drawX, drawY, tileSize, tileSize);
                        }
                    }
                } else {
                    graphics.setColor(0);
                    graphics.fillRect(drawX, drawY, tileSize, tileSize);
                }
                if ((drawX += tileSize) >= bufferWidth) {
                    drawX -= bufferWidth;
                }
            }
            if ((drawY += tileSize) >= bufferHeight) {
                drawY -= bufferHeight;
            }
        }
        drawLayers(graphics, left, top, right, bottom);
    }


    private static void drawBackdrop(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY) {
        g.setClip(destX, destY, width, height);
        // Anchor 20 is TOP | LEFT, so the image pixel at (srcX, srcY) lands on (destX, destY).
        g.drawImage(hudImage2, destX - srcX, destY - srcY, 20);
    }


    public static final void drawLayers(Graphics graphics, int left, int top, int right, int bottom) {
        int worldX = left * tileSize;
        int worldY = top * tileSize;
        int bufX = (left * tileSize + bufferWidth) % bufferWidth;
        int bufY = (top * tileSize + bufferHeight) % bufferHeight;
        int width = (right - left + 1) * tileSize;
        int height = (bottom - top + 1) * tileSize;
        // areas crossing the buffer edge are drawn in parts
        if (bufX + width > bufferWidth) {
            if (bufY + height > bufferHeight) {
                graphics.setClip(bufX, bufY, bufferWidth - bufX, bufferHeight - bufY);
                for (int k = 0; k < overlayCount; k++) {
                    overlays[k].drawPart(graphics, worldX, worldY, bufX, bufY, bufferWidth - bufX, bufferHeight - bufY);
                }
                graphics.setClip(0, bufY, bufX + width - bufferWidth, bufferHeight - bufY);
                for (int k = 0; k < overlayCount; k++) {
                    overlays[k].drawPart(graphics, worldX + bufferWidth - bufX, worldY, 0, bufY, bufX + width - bufferWidth, bufferHeight - bufY);
                }
                graphics.setClip(bufX, 0, bufferWidth - bufX, bufY + height - bufferHeight);
                for (int k = 0; k < overlayCount; k++) {
                    overlays[k].drawPart(graphics, worldX, worldY + bufferHeight - bufY, bufX, 0, bufferWidth - bufX, bufY + height - bufferHeight);
                }
                graphics.setClip(0, 0, bufX + width - bufferWidth, bufY + height - bufferHeight);
                for (int k = 0; k < overlayCount; k++) {
                    overlays[k].drawPart(graphics, worldX + bufferWidth - bufX, worldY + bufferHeight - bufY, 0, 0, bufX + width - bufferWidth, bufY + height - bufferHeight);
                }
            } else {
                graphics.setClip(bufX, bufY, bufferWidth - bufX, height);
                for (int k = 0; k < overlayCount; k++) {
                    overlays[k].drawPart(graphics, worldX, worldY, bufX, bufY, bufferWidth - bufX, height);
                }
                int wrapWidth = bufX + width - bufferWidth;
                int wrapX = worldX + (bufferWidth - bufX);
                graphics.setClip(0, bufY, wrapWidth, height);
                for (int k = 0; k < overlayCount; k++) {
                    overlays[k].drawPart(graphics, wrapX, worldY, 0, bufY, wrapWidth, height);
                }
            }
        } else if (bufY + height > bufferHeight) {
            graphics.setClip(bufX, bufY, width, bufferHeight - bufY);
            for (int k = 0; k < overlayCount; k++) {
                overlays[k].drawPart(graphics, worldX, worldY, bufX, bufY, width, bufferHeight - bufY);
            }
            int wrapHeight = bufY + height - bufferHeight;
            int wrapY = worldY + (bufferHeight - bufY);
            graphics.setClip(bufX, 0, width, wrapHeight);
            for (int k = 0; k < overlayCount; k++) {
                overlays[k].drawPart(graphics, worldX, wrapY, bufX, 0, width, wrapHeight);
            }
        } else {
            graphics.setClip(bufX, bufY, width, height);
            for (int k = 0; k < overlayCount; k++) {
                overlays[k].drawPart(graphics, worldX, worldY, bufX, bufY, width, height);
            }
        }
    }


    private static void loadRecords() {
        // The array is sized before the store is checked, so a missing or unreadable save leaves
        // every record at zero.
        records = new int[recordCount];

        String names[] = RecordStore.listRecordStores();

        if (names == null) {
            return;
        }
        boolean check = false;
        for (int i = 0; i < names.length; i++) {
            if (names[i].compareTo("RECORD") == 0) {
                check = true;
                break;//found file
            }
        }
        if (!check) {
            return;
        }

        try {
            RecordStore r;
            byte[] buf;
            DataInputStream dis;
            r = RecordStore.openRecordStore("RECORD", false);//open existing record without creating a new one

            buf = r.getRecord(1);//grab save data
            r.closeRecordStore();
            dis = new DataInputStream(new ByteArrayInputStream(buf));
            // The read order must match saveRecords: three bytes, then one int per record. A
            // failure partway leaves the fields read so far changed.
            maxMenuIndex = dis.readByte();
            currentLevel = dis.readByte();
            gameMode = dis.readByte();
            // gameMode has to be read before the difficulty is updated.
            updateDifficulty();
            for (int c = 0; c < records.length; c++) {
                records[c] = dis.readInt();
            }
            dis.close();
        } catch (Exception e) {
            return;
        }
    }


    private static void saveRecords() {
        // Nothing is saved unless loadRecords has sized the array.
        if (records == null) {
            return;
        }
        try {
            RecordStore r;
            byte[] buf;
            ByteArrayOutputStream bos;
            DataOutputStream dos;
            bos = new ByteArrayOutputStream();
            dos = new DataOutputStream(bos);
            dos.writeByte(maxMenuIndex);
            dos.writeByte(currentLevel);
            dos.writeByte(gameMode);

            for (int c = 0; c < records.length; c++) {
                dos.writeInt(records[c]);
            }

            buf = bos.toByteArray();

            r = RecordStore.openRecordStore("RECORD", true);
            if (r.getNumRecords() < 1) {
                // The first record added to a store gets id 1, which is the id loadRecords reads.
                r.addRecord(buf, 0, buf.length);
            } else {
                r.setRecord(1, buf, 0, buf.length);//overwrite old save data with new data
            }
            bos.close();
            dos.close();

            r.closeRecordStore();
        } catch (Exception e) {
            return;
        }
    }

    private static void updateRating() {
        scores[5] = Squad.chainLength;

        int smallBonus = 50;
        int mediumBonus = 100;
        int largeBonus = 1000;
        if (gameMode == 8) {
            smallBonus = 25;
            mediumBonus = 50;
            largeBonus = 500;
        } else if (gameMode == 2) {
            smallBonus = 100;
            mediumBonus = 200;
            largeBonus = 2000;
        }
        // Worked example in the default mode: scores 1 to 5 of 300, 4, 2, 1 and 0 give -300 + 200
        // + 200 + 1000 + 0 = 1100. Mode 8 halves the bonuses and mode 2 doubles them. The total is
        // floored at 0.
        scores[4] = Sprite.initialCount - Sprite.remainingCount;
        scores[6] = 0;
        scores[6] += 0 - scores[1];
        scores[6] += scores[2] * smallBonus;
        scores[6] += scores[3] * mediumBonus;
        scores[6] += scores[4] * largeBonus;
        scores[6] += scores[5] * largeBonus;
        scores[6] = Math.max(scores[6], 0);
        barValue = 1;
        // Rating starts at 1. It is 4 when no lives and no ticks remain, and drops to 3 above 200
        // in scores[1]. It rises to 5 when the chain covers every slot and scores[2] is at least
        // 6. Otherwise lastTick of 3 or less gives 2.
        if (lives == 0 && lastTick == 0) {
            barValue = 4;
            if (scores[1] > 200) {
                barValue--;
                return;
            }
            if (scores[5] >= Squad.nextSlot && scores[2] >= 6) {
                barValue++;
                return;
            }
        } else if (lastTick <= 3) {
            barValue = 2;
        }
    }

    public final void keyPressed(int keyCode) {
        int mask = keyCodeToMask(keyCode);
        // Bits only accumulate here, so a key pressed and released between reads shows in both
        // masks.
        keyDownBits |= mask;
    }

    public final void keyRepeated(int keyCode) {
        keyDownBits |= keyCodeToMask(keyCode);
    }

    public final void keyReleased(int keyCode) {
        int mask = keyCodeToMask(keyCode);
        keyUpBits |= mask;
    }

}
