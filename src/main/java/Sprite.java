import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every game object: level actors, the squad's soldiers (Squad), the enemy units (Minion), the
 * cursor, the HUD and menu pictures. A sprite is drawn from the sprite bank of its type: the
 * bank's animations list frames, each frame lists parts, and each part places one module, a frame
 * of the bank's GlyphSet or a rectangle of its image. currentAnim is the animation shown and
 * frameIndex the step in it; flags bit 1 mirrors the sprite.
 * <p>
 * Sprites that are not released sit in one cell of GameCanvas.spriteGrid, and those with flag 8
 * are updated through GameCanvas.updateList. Units (types 0, 1 and 2) mark the map cell they
 * stand on with collision bit 8.
 */
public class Sprite {
    /**
     * Unit step per direction, 0 up, 2 right, 4 down, 6 left; entry 8 is "no direction".
     */
    public static byte[] dirDx = {0, 1, 1, 1, 0, -1, -1, -1, 0};
    public static byte[] dirDy = {-1, -1, 0, 1, 1, 1, 0, -1, 0};
    /**
     * Shared result of getBounds; the next call overwrites it.
     */
    public static short[] boundsBuf = new short[4];
    public static int[] hitPoint = new int[2];
    public static int tmpDir, tmpValue, diffX, diffY;
    /**
     * liveAllies holds the live allies that alerted units hunt and the HUD shows, alarmList the
     * alerted and the dead units that idle units notice.
     */
    public static Vector liveAllies = new Vector(), alarmList = new Vector();
    /**
     * The checkpoint record, 18 shorts per actor; checkpointPos is the write and read position.
     */
    public static short[] checkpointData;
    public static int checkpointPos;
    public static boolean paused;
    public static int currentStage, currentScene, spawnCount, nextId, spriteCount, freeListHead, freeCount;
    public static int doneCount, totalCount, initialCount, remainingCount, rewardValue, itemCount;
    public static Object poolImage, poolData, poolLayer, poolFrames;
    /**
     * Sprite banks, filled by GameCanvas.loadSprites. Bank b draws from image or GlyphSet
     * bankSources[b]; moduleRects[b] holds 4 bytes (x, y, width, height) per module of an image;
     * frameParts[b] holds 4 bytes (module, dx, dy, flip) per frame part, frame f running from
     * frameStarts[b][f] to frameStarts[b][f + 1]; animFrames[b] holds one frame number per
     * animation step, animation a running from animStarts[b][a] to animStarts[b][a + 1].
     */
    public static int[] bankSources;
    public static byte[][] moduleRects, frameParts, animFrames;
    public static short[][] frameStarts, animStarts;
    private static final byte[] ALLY_TYPES = {57, 72, 75, 80, 81};

    public short posX, posY;
    public short targetX, targetY;
    public int anim, facing, flags, side, status, hp, currentAnim, paletteIndex, frameIndex, state;
    public int nextAnim = -1;
    public short[] stats;
    /**
     * Local box as left, top, right and bottom offsets from the position.
     */
    public short[] bounds;
    public short unitId;
    public byte type, startAnim;
    public short scriptWait;
    public int scriptPos;
    public byte scriptOp = -1;
    public boolean active, finished, halted;
    public int sweepOffset, charges, targetSlot, stepCounter, headingTicks;
    public byte velX, velY;
    public short dropStep;
    public int reverseDir = -1;
    /**
     * The two map regions the sprite stands in, -1 for none.
     */
    public byte mainRegion = -1, overlapRegion = -1;
    public Sprite nextInCell;
    /**
     * Objective chain: nextObjective is the objective after this one, prevObjective the one before.
     */
    public Sprite nextObjective, prevObjective;
    private int cellRow = -1, cellCol;
    private int lastFacing;
    private boolean moved;
    private int slideDir, slide;

    /**
     * Takes the sprite into the world: its regions, its grid cell, the update list when flag 8
     * is set and the occupancy mark of a unit; a live ally joins liveAllies. Without keepState the
     * motion, script and animation state start afresh, an ally takes its full health stats[8]
     * and an objective (type 22) joins GameCanvas.objectiveQueue.
     */
    public void enterWorld(boolean keepState) {
        if (!keepState) {
            velX = velY = 0;
            nextAnim = -1;
            headingTicks = 0;
            reverseDir = -1;
            scriptPos = -8;
            scriptWait = 0;
            scriptOp = -1;
            frameIndex = 0;
            targetX = posX;
            targetY = posY;
            if (type == 22) {
                GameCanvas.objectiveQueue.addElement(this);
            }
        }
        for (int i = 0; i < ALLY_TYPES.length; i++) {
            if (type == ALLY_TYPES[i]) {
                if (!keepState) {
                    hp = stats[8];
                }
                if (hp > 0 && !liveAllies.contains(this)) {
                    liveAllies.addElement(this);
                }
            }
        }
        if ((flags & 0x8000) != 0) {
            return;
        }
        mainRegion = overlapRegion = -1;
        findRegions();
        link();
        if ((flags & 8) != 0 && !GameCanvas.updateList.contains(this)) {
            GameCanvas.updateList.addElement(this);
        }
        if (hp > 0) {
            markCell(false);
        }
    }

    /**
     * Activates the sprite. At level start (keepState false) it takes its first animation from
     * startAnim, an enemy unit its side from its type (0 soldier, 1 heavy), and it is set up by
     * enterWorld. Later it fires: an armed sprite (flag 0x10) disarms and
     * sends message 1 to its linked actor, a sprite of type 61 hits the units in front of it
     * (GameCanvas.hitUnitsInFront), and a zone of type 21 whose stats[1] names a scene
     * takes the squad to that scene, at stats[2], stats[3], where actor stats[4] is activated.
     */
    public void activate(boolean keepState) {
        if (!keepState) {
            anim = currentAnim = startAnim & 0xff;
            if (type <= 1) {
                side = type;
            }
        }
        enterWorld(keepState);
        active = true;
        if (keepState && (flags & 0x10) != 0) {
            flags &= ~0x10;
            sendMessage(1, unitId);
            if (type == 61) {
                GameCanvas.hitUnitsInFront(this, 200);
            }
            if (type == 21 && stats[1] >= 0) {
                GameCanvas.nextScene = (byte) stats[1];
                GameCanvas.nextSceneX = stats[2];
                GameCanvas.nextSceneY = stats[3];
                GameCanvas.nextSceneActor = stats[4];
                GameCanvas.screenState = 9;
            }
        }
    }

    /**
     * Makes a released or newly enabled sprite part of the world again.
     */
    public final void refresh() {
        flags &= ~0x8000;
        enterWorld(true);
    }

    /**
     * Takes the sprite out of the world.
     */
    public void release() {
        flags |= 0x8000;
        unlink();
        GameCanvas.updateList.removeElement(this);
        markCell(true);
    }

    /**
     * Runs for a queued sprite that is inactive or released. Types 6 and 10 keep their place in
     * GameCanvas.updateList; every other sprite leaves it.
     */
    public void think() {
        if (type != 6 && type != 10) {
            GameCanvas.updateList.removeElement(this);
        }
    }

    public void update() {
        nextFrame();
    }

    /**
     * A copy of this sprite at x, y showing frame of animation anim, outside the world.
     */
    public final Sprite spawn(short x, short y, int frame, int anim) {
        Sprite copy = new Sprite();
        spawnCount++;
        copy.unitId = -1;
        copy.type = type;
        copy.startAnim = startAnim;
        copy.bounds = bounds;
        copy.stats = stats;
        copy.flags = flags & ~0x8000;
        copy.posX = copy.targetX = x;
        copy.posY = copy.targetY = y;
        copy.anim = copy.currentAnim = anim;
        copy.frameIndex = frame;
        return copy;
    }

    /**
     * The message handling every sprite shares: 1 activates and arms the sprite, 2 disarms it
     * and 3 makes it visible. Activating a cut-scene sprite (type 74) plays the level's cut-scene
     * stats[1] in mode 4, the view following the sprite; when it ends, GameCanvas.updateGame
     * activates the sprite again.
     */
    public void handleMessage(int msg, int originIdx, int senderIdx) {
        if (msg == 1) {
            flags |= 0x18;
            if ((flags & 0x8000) == 0 && !GameCanvas.updateList.contains(this)) {
                GameCanvas.updateList.addElement(this);
            }
            if (type == 74 && GameCanvas.activeKeyframes == null) {
                GameCanvas.activeKeyframes = GameCanvas.keyframeSets[stats[1]];
                GameCanvas.keyframeTime = 0;
                GameCanvas.keyframesDone = false;
                GameCanvas.followedSprite = this;
                GameCanvas.setMode((byte) 4, 0);
            }
        } else if (msg == 2) {
            flags &= ~0x10;
        } else if (msg == 3) {
            flags |= 0x200;
        }
    }

    /**
     * Passes a message to the actor this sprite links to in stats[6], unless that actor is where
     * the message came from.
     */
    public final void sendMessage(int msg, int originIdx) {
        if (stats == null || stats.length < 7 || stats[6] < 0 || stats[6] >= GameCanvas.actors.length) {
            return;
        }
        Sprite target = GameCanvas.actors[stats[6]];
        if (target != null && target != this && target.unitId != originIdx) {
            target.handleMessage(msg, originIdx, unitId);
        }
    }

    /**
     * Used by the squad on an object: an object of type 7 shows, from its place, the area of the
     * actor in stats[1] (GameCanvas.aimArea), with the actor in stats[2] as a second area when it
     * is set, and becomes GameCanvas.aimObject. Both areas join GameCanvas.aimAreas, which
     * setAimMode passes over on the way in and out. With send, the message also goes on to the
     * linked actor.
     */
    public final void triggerAction(int msg, int originIdx, boolean send) {
        GameCanvas.aimObject = this;
        GameCanvas.aimArea = stats[1] >= 0 ? GameCanvas.actors[stats[1]] : this;
        GameCanvas.secondAimArea = stats[2] >= 0 ? GameCanvas.actors[stats[2]] : null;
        addEffect(GameCanvas.aimArea);
        addEffect(GameCanvas.secondAimArea);
        if (send) {
            sendMessage(msg, originIdx);
        }
    }

    private static void addEffect(Sprite area) {
        if (area != null && !GameCanvas.aimAreas.contains(area)) {
            GameCanvas.aimAreas.addElement(area);
        }
    }

    /**
     * The low 8 bits of damage are the amount; flag 2048 kills at once. src may be null. A dead
     * ally leaves liveAllies.
     */
    public void takeDamage(Sprite src, int damage) {
        if (hp <= 0) {
            return;
        }
        hp -= damage & 255;
        if ((damage & 2048) != 0 || hp <= 0) {
            hp = 0;
            status = 1;
            if (!alarmList.contains(this)) {
                alarmList.addElement(this);
            }
            liveAllies.removeElement(this);
            markCell(true);
            GameCanvas.objectiveCheckDue = true;
        }
    }

    /**
     * A blast at x, y facing dir: its effect and, when it hurts, the blast object of this kind
     * (GameCanvas.blastObjects[kind], type 14, whose stats[1] is its kind) goes off there through
     * GameCanvas.applyAreaEffect, with actor sourceId as the attacker in its stats[6].
     */
    public final void fire(int dir, short x, short y, short sourceId, byte kind, boolean hurt) {
        GameCanvas.addEffectSlot(0, x, y, 1 << 8);
        Sprite blast = GameCanvas.blastObjects[kind];
        if (!hurt || blast == null) {
            return;
        }
        blast.posX = x;
        blast.posY = y;
        blast.facing = dir;
        blast.stats[6] = sourceId;
        GameCanvas.applyAreaEffect(blast);
    }

    /**
     * Feedback of a hit that did no damage: effect action at the sprite.
     */
    public final void showEffect(int action) {
        GameCanvas.addEffectSlot(0, posX, (short) (posY - 8), action << 8);
    }

    public void playAnim(int action) {
        anim = action;
        setAnimation(action);
    }

    public final void queueAnim(byte id) {
        anim = id;
    }

    /**
     * Shows animation anim at frame, at x, y.
     */
    public void showFrameAt(int anim, int frame, int x, int y) {
        this.anim = currentAnim = anim;
        frameIndex = frame;
        posX = (short) x;
        posY = (short) y;
    }

    public final void setAnimation(int id) {
        if (currentAnim != id) {
            currentAnim = id;
            frameIndex = 0;
        }
    }

    /**
     * The directional animation: facings 0 to 4 show base + facing, 5 to 7 show base + 8 -
     * facing mirrored.
     */
    public final void setFacingAnim(int base, int facing) {
        if (facing > 4 && facing < 8) {
            setAnimation(base + 8 - facing);
            flags |= 1;
        } else {
            setAnimation(base + (facing & 7) % 5);
            flags &= ~1;
        }
    }

    /**
     * Steps the animation. At its end it starts over with finished set, switching to anim when
     * that was changed meanwhile.
     */
    public final void nextFrame() {
        if (++frameIndex >= animLength(currentAnim)) {
            frameIndex = 0;
            finished = true;
            if (anim != currentAnim && animLength(anim) > 0) {
                currentAnim = anim;
            }
        }
    }

    /**
     * The first step of every frame of a unit: counts the frames the heading has held, notes
     * whether it moved last frame and steps the animation.
     */
    public final void updateMotion() {
        halted = !moved;
        moved = false;
        if (facing != lastFacing) {
            lastFacing = facing;
            headingTicks = 0;
        } else {
            headingTicks++;
        }
        if (++frameIndex >= animLength(currentAnim)) {
            frameIndex = 0;
        }
    }

    /**
     * Applies velX, velY: the sprite moves to its new cell, regions and occupancy mark. restart
     * starts the animation from its first frame.
     */
    public final void moveByVelocity(boolean move, boolean restart) {
        if (!move || (velX == 0 && velY == 0)) {
            return;
        }
        markCell(true);
        posX += velX;
        posY += velY;
        findRegions();
        link();
        markCell(false);
        moved = true;
        if (restart) {
            frameIndex = 0;
        }
    }

    /**
     * Pushes the sprite px pixels along dir as far as the map allows, a part now and the rest
     * in the next continuePush calls. Returns the pixels moved now.
     */
    public final int startPush(int dir, int px) {
        slideDir = dir & 7;
        slide = px;
        return continuePush();
    }

    /**
     * Continues a push: up to 4 pixels a call while the ground is walkable.
     */
    public final int continuePush() {
        int movedNow = 0;
        while (slide > 0 && movedNow < 4) {
            int x = posX + dirDx[slideDir];
            int y = posY + dirDy[slideDir];
            if (GameCanvas.cellFlags(x, y, true, 23) > 4) {
                slide = 0;
                break;
            }
            velX = dirDx[slideDir];
            velY = dirDy[slideDir];
            moveByVelocity(true, false);
            velX = velY = 0;
            slide--;
            movedNow++;
        }
        return movedNow;
    }

    public final boolean isWithinReach(int x, int y, int reach) {
        return Math.abs(x - posX) <= reach && Math.abs(y - posY) <= reach;
    }

    public final int rotateDir(int dir, int step) {
        return dir + step & 7;
    }

    /**
     * Stops where it stands and gives up its occupancy mark.
     */
    public final void clearPath() {
        cancelAll();
        velX = velY = 0;
        markCell(true);
    }

    /**
     * Drops the current destination and script step.
     */
    public final void cancelAll() {
        targetX = posX;
        targetY = posY;
        reverseDir = -1;
        scriptOp = -1;
        slide = 0;
    }

    public final void resetSpecialObjects() {
        GameCanvas.resetSpecialObjects();
    }

    /**
     * Distance to other when this sprite can see it: within range, on a free line and, in mode 0
     * (an idle unit), in front of it. -1 otherwise.
     */
    public final int canEngage(Sprite other, int range, int mode, int sight) {
        if (other == null || other == this) {
            return -1;
        }
        int dx = other.posX - posX;
        int dy = other.posY - posY;
        int dist = GameCanvas.approxDistance(dx, dy);
        if (dist > range || dist > sight) {
            return -1;
        }
        if (mode == 0 && !GameCanvas.isDirectionSide(facing, dx, dy)) {
            return -1;
        }
        if (GameCanvas.traceLine(posX, posY - 14, other.posX, other.posY - 14, 6, 55, hitPoint)) {
            return -1;
        }
        return dist;
    }

    /**
     * Whether a shot of shooter can hit this sprite: a sprite of another type that it sees, on a
     * free line from eye to eye.
     */
    public final boolean inLineOfFire(Sprite shooter) {
        return shooter.type != type && !GameCanvas.traceLine(shooter.posX, shooter.posY - 14, posX, posY - 14, 6, 55, hitPoint);
    }

    public short[] getBounds() {
        if ((flags & 1) != 0) {
            boundsBuf[0] = (short) (posX - bounds[2]);
            boundsBuf[2] = (short) (posX - bounds[0]);
        } else {
            boundsBuf[0] = (short) (posX + bounds[0]);
            boundsBuf[2] = (short) (posX + bounds[2]);
        }
        boundsBuf[1] = (short) (posY + bounds[1]);
        boundsBuf[3] = (short) (posY + bounds[3]);
        return boundsBuf;
    }

    /**
     * Whether the segment x1, y1 to x2, y2 meets the box left, top, right, bottom.
     */
    public static final boolean segmentMeetsBox(int x1, int y1, int x2, int y2, int left, int top, int right, int bottom) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        // Liang-Barsky clipping with the parameter t in 1/1024 steps along the segment.
        int tMin = 0;
        int tMax = 1024;
        int[] p = {-dx, dx, -dy, dy};
        int[] q = {x1 - left, right - x1, y1 - top, bottom - y1};
        for (int i = 0; i < 4; i++) {
            if (p[i] == 0) {
                if (q[i] < 0) {
                    return false;
                }
            } else {
                int t = (q[i] << 10) / p[i];
                if (p[i] < 0) {
                    if (t > tMax) {
                        return false;
                    }
                    if (t > tMin) {
                        tMin = t;
                    }
                } else {
                    if (t < tMin) {
                        return false;
                    }
                    if (t < tMax) {
                        tMax = t;
                    }
                }
            }
        }
        return tMin <= tMax;
    }

    /**
     * Writes this sprite's part of the checkpoint into checkpointData.
     */
    public void saveState() {
        short[] checkpoint = checkpointData;
        int start = checkpointPos;
        checkpointPos += 18;
        checkpoint[start] = posX;
        checkpoint[start + 1] = posY;
        checkpoint[start + 2] = (short) (flags >> 16);
        checkpoint[start + 3] = (short) flags;
        checkpoint[start + 4] = (short) hp;
        checkpoint[start + 5] = (short) status;
        checkpoint[start + 6] = (short) anim;
        checkpoint[start + 7] = (short) currentAnim;
        checkpoint[start + 8] = (short) facing;
        checkpoint[start + 9] = (short) frameIndex;
        checkpoint[start + 10] = targetX;
        checkpoint[start + 11] = targetY;
        checkpoint[start + 12] = (short) scriptPos;
        checkpoint[start + 13] = scriptWait;
        checkpoint[start + 14] = stat(0);
        checkpoint[start + 15] = stat(7);
        checkpoint[start + 16] = stat(10);
        checkpoint[start + 17] = (short) (active ? 1 : 0);
    }

    /**
     * Reads this sprite's part of the checkpoint back and takes it into the world again.
     */
    public void loadState() {
        short[] checkpoint = checkpointData;
        int start = checkpointPos;
        checkpointPos += 18;
        unlink();
        posX = checkpoint[start];
        posY = checkpoint[start + 1];
        flags = checkpoint[start + 2] << 16 | checkpoint[start + 3] & 0xffff;
        hp = checkpoint[start + 4];
        status = checkpoint[start + 5];
        anim = checkpoint[start + 6];
        currentAnim = checkpoint[start + 7];
        facing = checkpoint[start + 8];
        frameIndex = checkpoint[start + 9];
        targetX = checkpoint[start + 10];
        targetY = checkpoint[start + 11];
        scriptPos = checkpoint[start + 12];
        scriptWait = checkpoint[start + 13];
        if (stats != null && stats.length > 10) {
            stats[0] = checkpoint[start + 14];
            stats[7] = checkpoint[start + 15];
            stats[10] = checkpoint[start + 16];
        }
        active = checkpoint[start + 17] != 0;
        velX = velY = 0;
        nextAnim = -1;
        slide = 0;
        enterWorld(true);
        if (type <= 1 && hp <= 0 && !alarmList.contains(this)) {
            alarmList.addElement(this);
        }
    }

    /**
     * Sets (or with clear, lifts) the occupancy mark, collision bit 8, of the map cell a unit
     * (type 0, 1 or 2) stands on.
     */
    protected final void markCell(boolean clear) {
        if (type <= 2) {
            GameCanvas.markArea(posX, posY, posX, posY, 8, clear);
        }
    }

    private short stat(int index) {
        return stats != null && stats.length > index ? stats[index] : 0;
    }

    /**
     * Draws the sprite in the world view.
     */
    public void draw(Graphics g) {
        drawSprite(g, false);
    }

    /**
     * Draws the current frame; screenSpace takes the position as screen coordinates instead of
     * world coordinates.
     */
    public final void drawSprite(Graphics g, boolean screenSpace) {
        if (screenSpace) {
            drawAt(g, posX, posY);
        } else {
            drawAt(g, posX - GameCanvas.cameraX + Viewport.originX, posY - GameCanvas.cameraY + Viewport.viewTop);
        }
    }

    /**
     * Draws the sprite into the part of the tile buffer at bufX, bufY that shows the world from
     * worldX, worldY.
     */
    public final void drawPart(Graphics g, int worldX, int worldY, int bufX, int bufY, int width, int height) {
        drawAt(g, bufX + posX - worldX, bufY + posY - worldY);
    }

    private void drawAt(Graphics g, int x, int y) {
        int bank = type;
        if (bankSources == null || bank < 0 || bank >= bankSources.length || animStarts[bank] == null) {
            return;
        }
        int length = animLength(currentAnim);
        if (length <= 0) {
            return;
        }
        int frame = animFrames[bank][animStarts[bank][currentAnim] + frameIndex % length] & 0xff;
        if (frame + 1 >= frameStarts[bank].length) {
            return;
        }
        int source = bankSources[bank];
        GlyphSet glyphs = GameCanvas.animBanks != null && source < GameCanvas.animBanks.length ? GameCanvas.animBanks[source] : null;
        Image image = GameCanvas.images != null && source < GameCanvas.images.length ? GameCanvas.images[source] : null;
        boolean mirror = (flags & 1) != 0;
        byte[] parts = frameParts[bank];
        for (int p = frameStarts[bank][frame]; p < frameStarts[bank][frame + 1]; p += 4) {
            int module = parts[p] & 0xff;
            int dx = parts[p + 1];
            int dy = parts[p + 2];
            int flip = parts[p + 3] & 3;
            int width;
            int height = 0;
            if (glyphs != null) {
                width = glyphs.frameWidth(module, 0);
            } else if (image != null && moduleRects[bank] != null && module * 4 + 3 < moduleRects[bank].length) {
                width = moduleRects[bank][module * 4 + 2] & 0xff;
                height = moduleRects[bank][module * 4 + 3] & 0xff;
            } else {
                continue;
            }
            int partX = x + dx;
            if (mirror) {
                partX = x - dx - width;
                flip ^= 1;
            }
            if (glyphs != null) {
                glyphs.setPalette(paletteIndex);
                glyphs.drawFrame(g, module, partX, y + dy, flip);
            } else {
                g.drawRegion(image, moduleRects[bank][module * 4] & 0xff, moduleRects[bank][module * 4 + 1] & 0xff, width, height,
                        GlyphSet.transform(flip), partX, y + dy, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private int animLength(int id) {
        int bank = type;
        if (bankSources == null || bank < 0 || bank >= bankSources.length || animStarts[bank] == null || id < 0
                || id + 1 >= animStarts[bank].length) {
            return 0;
        }
        return animStarts[bank][id + 1] - animStarts[bank][id];
    }

    private void findRegions() {
        if (GameCanvas.regionBounds == null) {
            return;
        }
        byte[] regions = GameCanvas.findRegionsAt(posX, posY, mainRegion >= 0 ? new byte[]{mainRegion, overlapRegion} : null);
        mainRegion = regions[0];
        overlapRegion = regions[1];
    }

    /**
     * Moves the sprite into the grid cell of its position.
     */
    private void link() {
        Sprite[][] grid = GameCanvas.spriteGrid;
        if (grid == null) {
            return;
        }
        int row = Math.max(0, Math.min(posY / Viewport.cellHeight, grid.length - 1));
        int col = Math.max(0, Math.min(posX / Viewport.cellWidth, grid[0].length - 1));
        if (cellRow == row && cellCol == col && inCell()) {
            return;
        }
        unlink();
        cellRow = row;
        cellCol = col;
        nextInCell = grid[row][col];
        grid[row][col] = this;
    }

    private boolean inCell() {
        for (Sprite s = GameCanvas.spriteGrid[cellRow][cellCol]; s != null; s = s.nextInCell) {
            if (s == this) {
                return true;
            }
        }
        return false;
    }

    private void unlink() {
        Sprite[][] grid = GameCanvas.spriteGrid;
        if (cellRow >= 0 && grid != null && cellRow < grid.length && cellCol < grid[cellRow].length) {
            Sprite prev = null;
            for (Sprite s = grid[cellRow][cellCol]; s != null; prev = s, s = s.nextInCell) {
                if (s == this) {
                    if (prev == null) {
                        grid[cellRow][cellCol] = nextInCell;
                    } else {
                        prev.nextInCell = nextInCell;
                    }
                    break;
                }
            }
        }
        cellRow = -1;
        nextInCell = null;
    }
}
