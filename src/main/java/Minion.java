/*
 * Runs an enemy unit frame by frame. update reads the unit's stats row and steps a state machine:
 * idle script or patrol, alert delay, engagement, travel to a post, dying and corpse. It then
 * turns the chosen anim and facing into velocity, collision checks and the shown animation.
 * findTarget, loadAction and shootAt share static scratch fields (kindIndex, sightRange,
 * attackRange, actionCode, actionFlags, activeSlot), and those hold this unit's values only after
 * update or loadAction has run for it. Alerts spread through message 9 in handleMessage, and
 * takeDamage can raise it as well as stun, push or kill the unit. Units that are seen or hit go
 * into two ten-entry memories filled on alternate frame parities and read on the other parity by
 * findTarget.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Rows of unitStats and sideStats are picked by kindIndex (stats[14]), so stats[14] must be 0..6.
 * Column 0 is the sight range, 1 the attack range, 2 the attack animation, 3 the windup, 4 the
 * reload, 5 the reloadTimer reset and 6 the burst length. sideStats is read only for columns 0 and
 * 2, and only when side is 1. A burst of Short.MAX_VALUE lets burstFrames practically never reach
 * it.
 */
public final class Minion extends Sprite {
    /**
     * Shared by every unit, so the count sums the in-view frames of all live units, and opcode 11
     * in any unit's script clears it for all of them.
     */
    private static int visibleCount = 0;
    /**
     * This class only increments it, and it counts unit-frames, so two alerted units in view add 2
     * per frame.
     */
    public static int alertedInView = 0;
    /**
     * Column 3 matters only through shootAt's windup == 30 test. Rows 1 and 3 hold 30 and get the
     * lower damage tier, so at difficulty 4 kind 1 deals 18 per hit where kind 0 deals 26. Column
     * 5 is copied into reloadTimer and then capped by column 4 in shootAt, so for kind 1 the 10
     * becomes 5.
     */
    private static short[][]
            unitStats = {
                    {300, 300, 10, 300, 100, 30, Short.MAX_VALUE},
                    {160, 125, 10, 30, 5, 10, 6},
                    {300, 300, 10, 150, 40, 40, Short.MAX_VALUE},
                    {160, 187, 10, 30, 5, 10, 6},
                    {180, 125, 10, 300, 70, 3, Short.MAX_VALUE},
                    {180, 125, 10, 300, 70, 3, Short.MAX_VALUE},
                    {160, 160, 10, 45, 12, 10, 6}},
            sideStats = {
                    {200, 300, 0, 300, 100, 30, Short.MAX_VALUE},
                    {200, 125, 0, 30, 5, 10, 6},
                    {200, 300, 0, 150, 40, 40, Short.MAX_VALUE},
                    {200, 187, 0, 30, 5, 10, 6},
                    {200, 125, 0, 300, 70, 3, Short.MAX_VALUE},
                    {200, 125, 0, 300, 70, 3, Short.MAX_VALUE},
                    {200, 160, 0, 45, 12, 10, 6}
            };

    /**
     * The row index is (stats[7] & 112) >> 4, which can reach 7 while only rows 0..6 exist. Each
     * byte is a direction index into dirDx and dirDy. A patrol leg moves the target by stats[12]
     * on x and stats[13] on y, each in the sign that direction gives.
     */
    private static byte[][] patrolPaths = {{3, 7}, {2, 6, 4, 0}, {4, 0, 6, 2, 0, 4, 2, 6}, {2, 4, 6, 0}, {4, 2, 0, 6},
            {2, 4, 0, 6}, {4, 2, 6, 0}};
    /**
     * shotPattern is the shot pattern for kinds 1 and 3. Each 0 entry turns that shot's damage into 0,
     * so only one shot in three hurts.
     */
    private static byte[] shotPattern = {0, 1, 0}, currentPattern;
    /**
     * Scratch values shared by all units. update and loadAction refill them for the unit being
     * processed, and findTarget, shootAt and takeDamage read whatever the last of those calls
     * left.
     */
    private static int sightRange, attackRange, kindIndex, actionCode, actionFlags;
    /**
     * isAttacking makes findTarget search within attackRange instead of sightRange.
     */
    private static boolean isAttacking, firstKind6Shot = true;
    /**
     * Index into GameCanvas.actors of the current target, or -1 for none.
     */
    private short targetIndex;
    /**
     * Values this code uses are 0 idle, 1 alert delay, 2 engaging, 11 and 15 travelling to the
     * slot's post point, 17 dying and 18 corpse. Any other value falls to the default case of
     * update's switch and does nothing.
     */
    public int state;
    /**
     * In state 2, 1 means the unit works the post and retreat points from activeSlot, and 0 means
     * it chases or shoots the target directly.
     */
    private int phase;
    /**
     * Position in the patrol row, wrapped to 0 after the last entry.
     */
    private byte pathStep;
    /**
     * Starts each unit at a random point in shotPattern, so the zero-damage shots of different units are
     * out of step.
     */
    private int patternPos = Math.abs(GameCanvas.random.nextInt()) % 3;
    /**
     * takeDamage sets 200 for a hit with the 1024 bit. update counts it down one per frame while
     * the unit stands and turns.
     */
    public int hitStun = 0;
    /**
     * waitTimer times patrol stops and the state 1 delay. postTimer times the stay at the post or
     * retreat point, alertTimer drives draw's alert icon, and reloadTimer counts the frames left
     * before the next shot.
     */
    private int waitTimer, postTimer = 0, alertTimer = 0, reloadTimer;
    private int burstFrames = 0;
    /**
     * Set in state 2 for side 0 when the cell under the unit has flag value 2. It selects anim 30
     * for standing poses and raises the unit's shot damage to 70.
     */
    private boolean inCover = false;
    /**
     * Indices 0 to 12 must match between saveState and loadState. targetIndex is stored at both 2
     * and 9, and loadState reads 9 last.
     */
    private int[] stateBuffer = new int[13];
    private static byte[] directionOffsets = {0, 2, 4, 2, 0, -2, -4, -2};
    /**
     * loadAction caches one unit's action in each array. Entry 0 is the kind (0 leader, 2 post), 1
     * the leader's actor index and 2 the owner's unitId. Entries 3 and 4 are the post point, 5 and
     * 6 the retreat point, 7 the post facing and 10 the retreat facing. Entry 11 is the retreat
     * anim, 12 the frames at the retreat point and 13 the frames at the post. Only postSlot uses
     * the entries past 2.
     */
    public static int[] leaderSlot = new int[13], postSlot = new int[14];
    /**
     * Points at whichever of leaderSlot or postSlot loadAction filled last, so code must call
     * loadAction for this unit before reading it.
     */
    private static int[] activeSlot;
    /**
     * In state 2 phase 1, true while the unit heads for or waits at the retreat point, and false
     * while it is at the post.
     */
    private boolean isRetreating;
    public static Sprite targetMarker = null;
    /**
     * -1 means idle for both. burstPause counts up to 30 after a burst, and sweepTimer refills
     * from -1 to 30 between side 1 sweeps.
     */
    private int burstPause = -1, sweepTimer = -1;
    /**
     * One of two ten-entry memories filled on alternate frame parities by rememberUnit. findTarget
     * reads the one filled on a frame of the other parity.
     */
    public static Sprite[] recentUnitsA;
    public static int recentCountA = 0;
    public static Sprite[] recentUnitsB;
    public static int recentCountB = 0;

    static {
        byte[] flagDefaults = {1, 1, 1};
        int[] rampTable = {99, 2147, 4450, 6496, 8797, 10842, 12886, 14673, 16460, 17990, 19520, 20793, 22065, 23082,
                23842, 24601, 25105, 25352, 25600};
    }

    /**
     * With keepState false, the animation base and facing come from currentAnim. For example,
     * currentAnim 12 gives anim 10 and facing 2, or 6 when bit 1 of flags mirrors it. hp is set last,
     * after the base alignment.
     */
    public final void enterWorld(boolean keepState) {
        // With keepState true all of this is skipped and the unit's fields stay as they are.
        if (!keepState) {
            flags |= 1048576;
            flags |= 32;
            anim = currentAnim / 5 * 5;
            facing = currentAnim - anim;
            if ((flags & 1) == 1) facing = 8 - facing;
            state = 0;
            // Side 0 with base anim 10 and side 1 with base anim 0 skip the idle and alert states.
            // They start in state 2 phase 1, holding the post at once with 30 frames on postTimer.
            if ((anim == 10 && side == 0) || (anim == 0 && side == 1)) {
                state = 2;
                anim = side == 1 ? 10 : 5;
                phase = 1;
                isRetreating = false;
                postTimer = 30;
            }
            // Setting the target to the current position means state 0 code sees the unit as
            // already arrived at it.
            targetIndex = -1;
            status = 0;
            flags |= 1024;
            targetX = posX;
            targetY = posY;
        }
        // Side 1 starts with sweepTimer at 30 and sweepOffset at -8, so its first sweep fires at
        // once.
        if (side == 1) {
            sweepOffset = -8;
            sweepTimer = 30;
        }
        super.enterWorld(keepState);
        // Read as an unsigned 16-bit value, from stats[5] for side 1 and stats[11] for side 0.
        // draw divides by the same entry for the health bar.
        if (!keepState) hp = side == 1 ? stats[5] & 65535 : stats[11] & 65535;
    }

    /**
     * Copies the per-unit AI fields into stateBuffer after the base class has saved its own, and
     * loadState reads them back by the same indices.
     */
    public final void saveState() {
        super.saveState();
        stateBuffer[0] = phase;
        stateBuffer[1] = state;
        stateBuffer[2] = targetIndex;
        stateBuffer[3] = pathStep;
        stateBuffer[4] = waitTimer;
        stateBuffer[5] = postTimer;
        stateBuffer[6] = reloadTimer;
        stateBuffer[7] = hitStun;
        stateBuffer[8] = alertTimer;
        stateBuffer[9] = targetIndex;
        stateBuffer[10] = burstPause;
        stateBuffer[11] = burstFrames;
        if (isRetreating) stateBuffer[12] = 1;
        else stateBuffer[12] = 0;
    }

    public final void loadState() {
        // markArea runs before super.loadState, so it gets the position the unit had before the
        // restore.
        GameCanvas.markArea(posX, posY, posX, posY, 8, true);
        super.loadState();
        phase = stateBuffer[0];
        state = stateBuffer[1];
        targetIndex = (short) stateBuffer[2];
        pathStep = (byte) stateBuffer[3];
        waitTimer = stateBuffer[4];
        postTimer = stateBuffer[5];
        reloadTimer = stateBuffer[6];
        hitStun = stateBuffer[7];
        alertTimer = stateBuffer[8];
        targetIndex = (short) stateBuffer[9];
        burstPause = stateBuffer[10];
        burstFrames = stateBuffer[11];
        if (stateBuffer[12] == 1) isRetreating = true;
        else isRetreating = false;
        if (hp > 0) status = 0;
    }

    /**
     * Side 0 builds a box 20 px wide and 32 px tall that stands on posY. Every side returns the
     * shared boundsBuf, so a caller that edits the result, as tryAttack does, changes the array
     * this method hands out.
     */
    public final short[] getBounds() {
        if (side == 0) {
            boundsBuf[0] = (short) (posX - 10);
            boundsBuf[2] = (short) (posX + 10);
            boundsBuf[1] = (short) (posY - 32);
            boundsBuf[3] = posY;
        } else super.getBounds();
        return boundsBuf;
    }

    /**
     * Hover test for the squad's cursor. On a hit it records this unit as Squad.hoverTarget and
     * picks cursorAction and pendingAction from where the cursor sits on the box. It returns true
     * only when a line from the squad leader reaches the unit and the early cursorAction 5 exit
     * was not taken.
     */
    public final boolean tryAttack() {
        short[] box = getBounds();
        // Mode 1 lowers the box bottom by 5 px, and this writes into boundsBuf itself.
        if (Squad.mode == 1) box[3] += 5;
        if (GameCanvas.containsPoint(box, Squad.cursor.posX, Squad.cursor.posY)) {
            Squad.hoverTarget = this;
            // A type 1 unit under cursorAction 5 only sets the cursor's look and is not treated as
            // a target.
            if (Squad.cursorAction == 5 && type == 1) {
                Squad.cursor.anim = 1;
                Squad.cursor.paletteIndex = 0;
                return false;
            }
            Squad.pendingAction = 1;
            // the target counts as visible if any head/feet line from the squad leader is unobstructed
            if (!GameCanvas.traceLine(Squad.head.posX, Squad.head.posY - 14, posX, posY - 14, 6, 55, hitPoint)
                    || !GameCanvas.traceLine(Squad.head.posX, Squad.head.posY, posX, posY, 6, 55, hitPoint)
                    || !GameCanvas.traceLine(Squad.head.posX, Squad.head.posY - 14, posX, posY, 6, 55, hitPoint)
                    || !GameCanvas.traceLine(Squad.head.posX, Squad.head.posY, posX, posY - 14, 6, 55, hitPoint)) {
                if (type == 0 && isWithinReach(Squad.head.posX, Squad.head.posY, 20)) Squad.cursorAction = 5;
                else {
                    // The top band is 3 px deep, and the side margin is a quarter of (width - 6).
                    // For the 20 px side 0 box that is (20 - 6) >> 2 = 3, so the cursor must be
                    // more than 3 px from both edges.
                    int infoY = box[1] + 3;
                    int infoSideMargin = (box[2] - box[0] - 6) >> 2;
                    if (Squad.mode == 0 || Squad.mode == 8) {
                        if (Squad.cursor.posY <= infoY) {
                            if (Squad.cursor.posX - box[0] > infoSideMargin && box[2] - Squad.cursor.posX > infoSideMargin) {
                                Squad.cursorAction = (byte) (side == 1 ? 0 : 4);
                                Squad.pendingAction = 2;
                            }
                        } else if (Squad.cursor.posY <= box[3] && box[2] > Squad.cursor.posX) {
                            // For a side 0 unit standing at posY, the band from posY - 28 to posY
                            // - 17 gives pendingAction 3 and the bottom 17 px give 4.
                            Squad.cursorAction = 0;
                            if (Squad.cursor.posY <= box[3] - 17 && Squad.cursor.posY > infoY) Squad.pendingAction = 3;
                            else Squad.pendingAction = 4;
                        }
                        // While that key flag is set, cursorAction 0 turns into 2 and the cursor
                        // plays anim 2, except that nothing new is played for 27. Otherwise the
                        // cursor anim follows cursorAction.
                        if (GameCanvas.takeKeyFlag(262656, false)) {
                            if (Squad.cursorAction == 0) {
                                Squad.cursorAction = 2;
                                Squad.cursor.playAnim(2);
                            } else if (Squad.cursorAction != 27) Squad.cursor.playAnim(2);
                        } else Squad.cursor.playAnim(Squad.cursorAction);
                    }
                }
                return true;
            }
            // With all four lines blocked the hover still registers, but it gives cursorAction 1
            // and returns false.
            Squad.cursorAction = 1;
            return false;
        }
        return false;
    }

    /**
     * First a pending nextAnim or the state machine picks anim, facing and targets. Then the tail
     * turns anim and facing into velocity, collision checks and the shown animation. The static
     * scratch fields are refilled for this unit before any other method here reads them.
     */
    public final void update() {
        updateMotion();
        // burstPause is the pause after a burst. shootAt starts it when burstFrames reaches the
        // burst length, and 30 frames later burstFrames is cleared so the unit can fire again.
        if (burstPause > -1) {
            ++burstPause;
            if (burstPause == 30) {
                burstPause = -1;
                burstFrames = 0;
            }
        }
        // visibleCount counts frames in which a live unit overlaps GameCanvas.viewBounds, and script opcode
        // 11 consumes it. alertedInView counts only overlaps by an alerted, unstunned unit.
        if (hp > 0 && GameCanvas.overlaps(GameCanvas.viewBounds, getBounds())) {
            ++visibleCount;
            if (state != 0 && hitStun <= 0) ++alertedInView;
        }
        // Kept so the tail can turn a standing unit only one step away from this value.
        int facingBefore = facing;
        // A nextAnim queued by takeDamage replaces the whole AI for one frame, so a flinch or
        // death anim starts before the states run again.
        if (nextAnim >= 0) {
            anim = nextAnim;
            nextAnim = -1;
        } else {
            actionCode = stats[7] & 15;
            actionFlags = stats[15] & 112;
            if (hp > 0) {
                kindIndex = stats[14];
                sightRange = side == 1 ? sideStats[kindIndex][0] : unitStats[kindIndex][0];
                attackRange = unitStats[kindIndex][1];
                isAttacking = (actionFlags == 96) || (actionCode == 5) || ((flags & 524288) != 0);
                if ((flags & 524288) == 524288) {
                    // With flag 524288 set, currentAnim 49 returns here and skips the animation
                    // update below.
                    if (currentAnim == 49) return;
                    actionCode = 1;
                    actionFlags = 96;
                }
                // Stunned units stand and turn one step every fourth frame, in a direction set by
                // the parity of unitId. A 200-frame stun gives 50 turns.
                if (hitStun > 0) {
                    anim = side == 1 ? 10 : 5;
                    if ((--hitStun & 3) == 0) facing = rotateDir(facing, ((unitId & 1) != 0) ? 1 : -1);
                } else {
                    Sprite other;
                    switch (state) {
                        case 0: {
                            // Seeing a target alerts the unit through its own message 9 handler,
                            // which also relays the alert.
                            if ((other = findTarget()) != null) {
                                targetIndex = other.unitId;
                                handleMessage(9, unitId, unitId);
                                break;
                            }
                            // stats[10] is the script index. A side 1 unit with a script does
                            // nothing else while idle.
                            if (stats[10] >= 0) {
                                if (side == 1) break;
                                boolean done;
                                // scripted route: 8 bytes per step (x, y, opcode, argument, wait)
                                script:
                                {
                                    // Script steps run only once the unit is within 4 px of the
                                    // step's point. scriptWait counts the frames the step's opcode
                                    // runs, so a step with wait 3 runs it on 3 frames. A step with
                                    // wait 0 moves on as soon as the unit arrives and never runs
                                    // its opcode.
                                    if (isWithinReach(targetX, targetY, 4)) {
                                        byte[] script = GameCanvas.unitScripts[stats[10]];
                                        if (--scriptWait < 0) {
                                            // At the end the last step's opcode decides. 14 loops
                                            // back to the first step, and anything else sets
                                            // stats[10] to -1, which ends the script.
                                            scriptPos += 8;
                                            if (scriptPos >= script.length) {
                                                if (14 != script[scriptPos - 8 + 4]) {
                                                    stats[10] = -1;
                                                    done = true;
                                                    break script;
                                                }
                                                scriptPos = 0;
                                            }
                                            // Coordinates are big-endian byte pairs, so bytes 0x01
                                            // and 0x2C give x 300.
                                            targetX = (short) ((script[scriptPos] & 255) << 8 | script[scriptPos + 1] & 255);
                                            targetY = (short) ((script[scriptPos + 2] & 255) << 8 | script[scriptPos + 2 + 1] & 255);
                                            scriptWait = (short) (script[scriptPos + 7] & 255);
                                            done = true;
                                        } else {
                                            // While a step waits, its opcode runs every frame and
                                            // is kept in scriptOp.
                                            scriptOp = script[scriptPos + 4];
                                            switch (scriptOp) {
                                                case 0:
                                                    if (side != 1) {
                                                        anim = 60;
                                                        facing = 4;
                                                    }
                                                    done = true;
                                                    break;
                                                case 1:
                                                    anim = side == 1 ? 5 : 15;
                                                    done = true;
                                                    break;
                                                case 2:
                                                    anim = side == 1 ? 10 : 5;
                                                    done = true;
                                                    break;
                                                case 3:
                                                    // Opcode 3 leaves done false, so the idle actionCode
                                                    // code below also runs this frame.
                                                    done = false;
                                                    break;
                                                case 4:
                                                case 5:
                                                    // Byte 6 names an actor. Opcode 4 marks its area
                                                    // with true and sets its status to 9, while opcode 5
                                                    // passes false to markArea and sets status 0.
                                                    if ((other = GameCanvas.actors[script[scriptPos + 6]]) != null) {
                                                        short[] actorBox = other.getBounds();
                                                        GameCanvas.markArea(actorBox[0], actorBox[1], actorBox[2], actorBox[3], 16, scriptOp == 4);
                                                        if (scriptOp == 4) {
                                                            other.status = 9;
                                                            done = true;
                                                            break;
                                                        }
                                                        other.status = 0;
                                                    }
                                                    done = true;
                                                    break;
                                                case 6:
                                                    done = true;
                                                    break;
                                                case 7:
                                                    // Opcode 7 stops at the current spot, and with
                                                    // scriptWait 0 the next frame moves on to the
                                                    // following step.
                                                    state = 0;
                                                    scriptWait = 0;
                                                    pathStep = 0;
                                                    waitTimer = 0;
                                                    targetX = posX;
                                                    targetY = posY;
                                                    clearPath();
                                                    done = true;
                                                    break;
                                                case 9:
                                                    if (side != 1) {
                                                        anim = 1071;
                                                        // The leader's anim 16 is requested only while
                                                        // active is set, and this then clears it.
                                                        if (active && loadAction(false) == 0) {
                                                            active = false;
                                                            GameCanvas.actors[activeSlot[1]].playAnim(16);
                                                        }
                                                    }
                                                    done = true;
                                                    break;
                                                case 10:
                                                    status = -1;
                                                    GameCanvas.objectiveCheckDue = true;
                                                    done = true;
                                                    break;
                                                case 11:
                                                    // Waits while visibleCount is nonzero and resets it
                                                    // each frame. The script moves on only after a frame
                                                    // with no overlap.
                                                    if (visibleCount == 0) {
                                                        scriptWait = 0;
                                                        anim = side == 1 ? 5 : 15;
                                                        GameCanvas.addWaypoint(posX, posY, -1);
                                                        done = true;
                                                        break;
                                                    }
                                                    ++scriptWait;
                                                    anim = side == 1 ? 10 : 5;
                                                    visibleCount = 0;
                                                    done = true;
                                                    break;
                                                default:
                                                    anim = side == 1 ? 10 : 5;
                                                    done = true;
                                                    break;
                                            }
                                        }
                                    } else {
                                        // While the unit travels, scriptOp still holds the opcode
                                        // of the step it just left. Only opcode 1 keeps steerTo's
                                        // running anim 15; any other leg is walked with anim 0.
                                        steerTo(targetX, targetY, null, true);
                                        if (scriptOp != 1) {
                                            scriptOp = -1;
                                            anim = 0;
                                        }
                                        done = true;
                                    }
                                }
                                if (done) break;
                            }
                            // With no script, the low bits of stats[7] pick the idle behaviour: 4
                            // stands, 2 patrols, 6 holds a pose and 7 to 9 play fixed anims.
                            if (actionCode == 4) {
                                anim = side == 1 ? 10 : 5;
                                break;
                            }
                            if (actionCode == 2) {
                                int routeIdx = (stats[7] & 112) >> 4;
                                // waitTimer reaching 0 picks the next leg, then keeps falling
                                // below 0 while the unit walks. On arrival it is set to 40 and
                                // counts down while the unit stands, so each stop lasts about 40
                                // frames.
                                if (waitTimer-- == 0) {
                                    byte dir = patrolPaths[routeIdx][pathStep++];
                                    if (pathStep >= patrolPaths[routeIdx].length) pathStep = 0;
                                    if (dirDx[dir] < 0) targetX -= stats[12];
                                    else if (dirDx[dir] > 0) targetX += stats[12];
                                    if (dirDy[dir] < 0) targetY -= stats[13];
                                    else if (dirDy[dir] > 0) targetY += stats[13];
                                } else if (waitTimer < 0) if (isWithinReach(targetX, targetY, 4)) {
                                    anim = side == 1 ? 10 : 5;
                                    waitTimer = 40;
                                } else {
                                    facing = GameCanvas.getDirection(8, targetX - posX, targetY - posY);
                                    anim = side == 1 ? 5 : 0;
                                }
                                break;
                            }
                            if (side != 1) if (actionCode == 6) {
                                anim = 60;
                                facing = 4;
                                break;
                            }
                            if (actionCode == 7) {
                                anim = 1071;
                                // This does not check or clear active, so the leader's anim 16 is
                                // requested on every idle frame while the slot is a leader slot.
                                if (loadAction(false) == 0) GameCanvas.actors[activeSlot[1]].playAnim(16);
                                break;
                            }
                            if (actionCode == 8) {
                                anim = 1074;
                                break;
                            }
                            if (actionCode == 9) {
                                anim = 1079;
                                break;
                            }
                            anim = side == 1 ? 10 : 5;
                            break;
                        }
                        case 1:
                            if (stats[14] == 5) {
                                if (alertTimer <= 0) {
                                    // Kind 5 leaves state 1 as soon as alertTimer has run out.
                                    // Other kinds keep resetting it here, so state 2 starts with a
                                    // fixed value to count down.
                                    alertTimer = 2 * GameCanvas.difficulty;
                                    state = 2;
                                    Squad.regrouping = true;
                                }
                            } else {
                                alertTimer = 8 * GameCanvas.difficulty;
                                if (side == 1) alertTimer = 20;
                            }
                            anim = side == 1 ? 10 : 5;
                            // Faces the target each frame while the delay runs.
                            if (targetIndex >= 0) facing = GameCanvas.getDirection(8, GameCanvas.actors[targetIndex].posX - posX, GameCanvas.actors[targetIndex].posY - posY);
                            Squad.regrouping = true;
                            // waitTimer comes from message 9 as 3 × difficulty, or 8 for side 1.
                            // At difficulty 4 it is 12, and the unit leaves state 1 on the 13th
                            // frame.
                            if (--waitTimer < 0) {
                                // The first shot in state 2 waits on this value after shootAt caps
                                // it at column 4.
                                reloadTimer = unitStats[kindIndex][5];
                                // loadAction(true) rewrites the shared slot for this unit. A post
                                // slot sends the unit walking to its post in state 15; anything
                                // else goes straight to state 2 phase 0.
                                if (loadAction(true) == 2 && phase != 3) {
                                    state = 15;
                                    phase = 1;
                                    isRetreating = false;
                                    postTimer = 30;
                                } else {
                                    state = 2;
                                    phase = 0;
                                    targetSlot = -1;
                                }
                                // Noting itself lets idle units find it through the frame memory.
                                rememberUnit(this);
                                Squad.regrouping = true;
                            }
                            break;
                        case 2: {
                            // Counts down to -1, and draw shows icon 0 while it is above 0.
                            if (alertTimer >= 0) --alertTimer;
                            Sprite enemy;
                            // The target found each frame also becomes the point that phase 1 and
                            // shootAt aim at.
                            if ((enemy = findTarget()) != null) {
                                targetIndex = enemy.unitId;
                                targetX = enemy.posX;
                                targetY = enemy.posY;
                            } else targetIndex = -1;
                            // Once the alert countdown is over and the target is type 5, this unit
                            // becomes the camera's followed sprite if none is set.
                            if (alertTimer < 0 && enemy != null && enemy.type == 5) {
                                if (GameCanvas.followedSprite == null) GameCanvas.followedSprite = this;
                                GameCanvas.updateCamera();
                            }
                            // The else pairs with the inner if, so side 1 units never change
                            // inCover here.
                            if (side == 0) if (GameCanvas.cellFlags(posX, posY, true, 2) == 2) inCover = true;
                            else inCover = false;
                            // On post duty the unit walks to the post (3, 4), waits postTimer
                            // frames, walks to the retreat point (5, 6), waits, and repeats.
                            // postTimer is reloaded from entry 12 when leaving the post and from
                            // entry 13 when leaving the retreat point. For actionFlags 32 that
                            // means 10 frames at the retreat point and 20 at the post.
                            if (phase == 1) {
                                loadAction(false);
                                if (isRetreating) {
                                    if (!isWithinReach(activeSlot[5], activeSlot[6], 4)) steerTo(activeSlot[5], activeSlot[6], null, false);
                                    else {
                                        // actionFlags 32 clears flag 512 at the retreat point and
                                        // sets it again at the post.
                                        if (actionFlags == 32) flags &= -513;
                                        if (--postTimer < 0) {
                                            postTimer = activeSlot[13];
                                            isRetreating = false;
                                        }
                                        anim = inCover ? 30 : activeSlot[11];
                                        // When the retreat point differs from the post, the unit
                                        // faces the target, or the slot's retreat facing when
                                        // there is none.
                                        if (activeSlot[5] != activeSlot[3] || activeSlot[6] != activeSlot[4])
                                            if (enemy != null) facing = GameCanvas.getDirection(8, enemy.posX - posX, enemy.posY - posY);
                                            else facing = activeSlot[10];
                                    }
                                } else if (!isWithinReach(activeSlot[3], activeSlot[4], 4)) steerTo(activeSlot[3], activeSlot[4], null, false);
                                else {
                                    if (actionFlags == 32) flags |= 512;
                                    if (--postTimer < 0) {
                                        postTimer = activeSlot[12];
                                        isRetreating = true;
                                    }
                                    // With no target, or a blocked line from the target to the
                                    // post, the unit keeps guard. actionFlags 64 fires at a point
                                    // 200 along the post facing and others stand facing it.
                                    // actionFlags 16 drops to phase 0 to chase a target it has
                                    // seen.
                                    if (enemy == null || GameCanvas.traceLine(enemy.posX, enemy.posY, activeSlot[3], activeSlot[4], 6, 55, hitPoint))
                                        if (actionFlags == 64) {
                                            tmpDir = activeSlot[7];
                                            targetX = (short) (activeSlot[3] + dirDx[tmpDir] * 200);
                                            targetY = (short) (activeSlot[4] + dirDy[tmpDir] * 200);
                                            shootAt(null, targetX, targetY);
                                        } else {
                                            anim = (side == 1) ? 10 : 5;
                                            facing = activeSlot[7];
                                            if (actionFlags == 16)
                                                if (enemy != null) phase = 0;
                                        }
                                    else {
                                        int dist;
                                        // A target beyond attackRange is swapped for the point
                                        // attackRange along the line to it and shot at as a point.
                                        // Kind 1 (range 125) facing a target 250 px away along x
                                        // aims 125 px along x.
                                        if ((dist = GameCanvas.approxDistance(posX - enemy.posX, posY - enemy.posY)) > attackRange) {
                                            targetX = (short) (posX + (enemy.posX - posX) * attackRange / dist);
                                            targetY = (short) (posY + (enemy.posY - posY) * attackRange / dist);
                                            enemy = null;
                                        }
                                        // actionFlags 32 fires at a real target only when
                                        // isDirectionSide(4, ...) holds for the offset to it.
                                        if (enemy == null || actionFlags != 32 || GameCanvas.isDirectionSide(4, enemy.posX - posX, enemy.posY - posY))
                                            shootAt(enemy, targetX, targetY);
                                    }
                                }
                            } else {
                                // With nothing found the squad leader is used, and it can still be
                                // null.
                                if (enemy == null) enemy = Squad.head;
                                if (enemy != null) {
                                    boolean canFire = true;
                                    boolean facedByEnemy = false;
                                    // Each test here can only clear canFire. Kind 5 must be within
                                    // 8 px, and kind 3 within half its range, 187 >> 1 = 93.
                                    if (GameCanvas.traceLine(enemy.posX, enemy.posY, posX, posY, 6, 55, hitPoint)) canFire = false;
                                    diffX = posX - enemy.posX;
                                    diffY = posY - enemy.posY;
                                    if (kindIndex == 5 && GameCanvas.approxDistance(diffX, diffY) > 8) canFire = false;
                                    else if (kindIndex == 3 && GameCanvas.approxDistance(diffX, diffY) > attackRange >> 1) canFire = false;
                                    else if (GameCanvas.approxDistance(diffX, diffY) > attackRange) canFire = false;
                                    // clearShot keeps the range and line result from before the
                                    // facing rules, for the isAttacking fallback below.
                                    boolean clearShot = canFire;
                                    // A squad member facing this unit blocks the shot for every
                                    // kind but 5 and makes the unit try to get behind it.
                                    if (enemy.type == 2)
                                        if (((Squad) enemy).facesDirection(GameCanvas.getDirection(8, diffX, diffY)) && kindIndex != 5) {
                                            canFire = false;
                                            facedByEnemy = true;
                                        }
                                    // A running side 0 unit does not shoot a type 58 actor that
                                    // still has charges unless it is within 30 px.
                                    if (enemy.type == 58 && enemy.charges > 0 && anim == 15 && side == 0)
                                        if (GameCanvas.approxDistance(diffX, diffY) > 30) canFire = false;
                                    // Besides canFire, the cell under the unit must have none of
                                    // its -128 flag bits set. The markArea call after it passes
                                    // the same -128 value for this cell.
                                    boolean engageNow = canFire && (phase == 1 || (GameCanvas.cellFlags(posX, posY, true, 255) & -128) == 0);
                                    GameCanvas.markArea(posX, posY, posX, posY, -128, true);
                                    if (engageNow) shootAt(enemy, 0, 0);
                                    else if (isAttacking) if (clearShot && enemy != null) {
                                        shootAt(null, enemy.posX, enemy.posY);
                                    } else {
                                        anim = (side == 1) ? 10 : (inCover ? 30 : 5);
                                    }
                                    else {
                                        // Chasing resets reloadTimer, so the unit waits again
                                        // before its next shot.
                                        reloadTimer = unitStats[kindIndex][5];
                                        tmpDir = -1;
                                        // the squad member faces this unit: try to get behind it
                                        if (facedByEnemy) {
                                            // The spot 30 px behind the member, opposite its
                                            // facing. If no way there is found, the unit routes
                                            // toward the member's own regions instead.
                                            short behindX = (short) (enemy.posX + -dirDx[enemy.facing] * 30);
                                            short behindY = (short) (enemy.posY + -dirDy[enemy.facing] * 30);
                                            tmpDir = GameCanvas.chooseDirection(this, behindX, behindY, GameCanvas.findRegionsAt(behindX, behindY, null));
                                            reverseDir = (tmpDir + 4) & 7;
                                        }
                                        if (tmpDir < 0 || !facedByEnemy) {
                                            tmpDir = GameCanvas.chooseDirection(this, enemy.posX, enemy.posY, new byte[]{enemy.mainRegion, enemy.overlapRegion});
                                            reverseDir = (tmpDir + 4) & 7;
                                        }
                                        // With no direction found at all, the unit stands and
                                        // faces the target.
                                        if (tmpDir < 0) {
                                            facing = GameCanvas.getDirection(8, enemy.posX - posX, enemy.posY - posY);
                                            reverseDir = -1;
                                            anim = (side == 1) ? 10 : (inCover ? 30 : 5);
                                        } else {
                                            facing = tmpDir;
                                            anim = (side == 1) ? 5 : 15;
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case 11:
                        case 15:
                            // Routed travel to the post point. On arrival (steerTo returns 1) the
                            // unit enters state 2 facing the post direction.
                            loadAction(false);
                            if (steerTo(activeSlot[3], activeSlot[4], null, true) == 1) {
                                // State 15 looks for a target while facing the post direction and
                                // then its reverse, keeping the last one found. It aims at the
                                // post plus 200 × dirDx/dirDy of the post direction.
                                if (state == 15) {
                                    facing = tmpDir = activeSlot[7];
                                    if ((other = findTarget()) != null) targetIndex = other.unitId;
                                    facing = (tmpDir + 4) % 8;
                                    if ((other = findTarget()) != null) targetIndex = other.unitId;
                                    targetX = (short) (activeSlot[3] + dirDx[tmpDir] * 200);
                                    targetY = (short) (activeSlot[4] + dirDy[tmpDir] * 200);
                                }
                                state = 2;
                                anim = (side == 1) ? 10 : 5;
                                facing = activeSlot[7];
                                phase = 0;
                            } else {
                                Sprite spotted = findTarget();
                                // actionFlags 16 breaks off travel to fight a target within 50 px
                                // that has a clear line.
                                if (actionFlags == 16 && spotted != null) {
                                    if (GameCanvas.approxDistance(spotted.posX - posX, spotted.posY - posY) < 50)
                                        if (!GameCanvas.traceLine(spotted.posX, spotted.posY, posX, posY, 6, 55, hitPoint)) {
                                            phase = 0;
                                            state = 2;
                                        }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            } else {
                // State 18 is the corpse. stats[0] is used as a frame timer, and past 126 the unit
                // leaves alarmList. The return skips the animation code.
                if (state == 18) {
                    if (active) {
                        for (int i = 0; i < 3; i++)
                            if (this == Squad.markedTargets[i]) {
                                Squad.markedTargets[i] = null;
                                if (Squad.markedCount > 0) --Squad.markedCount;
                                break;
                            }
                        ++stats[0];
                        if (stats[0] > 126) {
                            clearPath();
                            Sprite.alarmList.removeElement(this);
                        }
                        return;
                    } else return;
                }
                // In mode 8 the body is pushed away from the squad leader unless a type 61 hit set
                // flag 67108864. An active unit then switches to the corpse state and sends
                // messages 3, 1 and 2.
                if (state == 17) {
                    int knockback = 0;
                    if (8 == Squad.mode) if ((flags & 67108864) == 0) if (Squad.head != null)
                        knockback = startPush(GameCanvas.getDirection(8, posX - Squad.head.posX, posY - Squad.head.posY), 13);
                    if (active) {
                        GameCanvas.objectiveCheckDue = true;
                        state = 18;
                        flags &= -67108865;
                        anim = (side == 1 ? 17 : 547);
                        facing = 0;
                        flags |= 16777216;
                        sendMessage(3, unitId);
                        sendMessage(1, unitId);
                        sendMessage(2, unitId);
                    }
                    // Units whose stats[15] & 112 is 32 fall by dropStep, from takeDamage, while
                    // frameIndex is at most 1, less the push; other units continue the push.
                    if ((stats[15] & 112) == 32) {
                        if (frameIndex <= 1 && dropStep > 0) posY += dropStep;
                        posY -= knockback;
                    } else continuePush();
                }
            }
        }
        // shownAnim is only what is displayed. Side 1 standing in state 2 shows 531 while
        // sweepTimer is under 25, and alerted side 0 units in anim 5 show 25.
        int shownAnim = anim;
        if (side == 1) {
            if (anim == 10 && state == 2) if (sweepTimer < 25) shownAnim = 531;
        } else if (anim == 5 && state != 0) shownAnim = 25;
        boolean justStartedMoving;
        // Velocity is rebuilt from anim only when nothing else set it this frame, and the tail
        // clears it after moving.
        if (justStartedMoving = (velX == 0 && velY == 0)) {
            if (shownAnim != 60) {
                int moveSpeed;
                // Side 0 anim 15 and alerted side 1 anim 5 move 4 on even facings and 3 on odd
                // ones. Side 0 anim 0 and idle side 1 anim 5 move 1 on even and 2 on odd. Each
                // speed is multiplied by dirDx and dirDy.
                if ((anim == 15 && side == 0) || (anim == 5 && side == 1 && state != 0)) moveSpeed = ((facing & 1) != 0) ? 3 : 4;
                else if ((anim == 0 && side == 0) || (anim == 5 && side == 1 && state == 0)) moveSpeed = ((facing & 1) != 0) ? 2 : 1;
                else {
                    moveSpeed = 0;
                    // turn one step at a time toward the new facing
                    if ((tmpDir = (facing - facingBefore + 8) & 7) > 4) facing = facingBefore - 1;
                    else if (tmpDir > 0) facing = facingBefore + 1;
                    // For example, facingBefore 1 and facing 6 give (6 - 1 + 8) & 7 = 5, which is
                    // more than 4, so facing becomes 0. The & 7 turns a -1 from facing 0 into 7.
                    facing &= 7;
                }
                velX = (byte) (dirDx[facing] * moveSpeed);
                velY = (byte) (dirDy[facing] * moveSpeed);
            }
        }
        // Kind 5 sheds 1 from any speed above 1, so a 4 becomes 3 while a 1 stays 1.
        if (kindIndex == 5) {
            if (velX > 1) --velX;
            else if (velX < -1) ++velX;
            if (velY > 1) --velY;
            else if (velY < -1) ++velY;
        }
        if (velX != 0 || velY != 0) {
            if (Squad.head != null) {
                // Looks 4 px past the step on each axis. A cell value of 4 under mask 23 on either
                // axis cancels the move and shows a standing anim.
                byte aheadX = 0, aheadY = 0;
                if (velX > 0) aheadX = (byte) (velX + 4);
                else if (velX < 0) aheadX = (byte) (velX - 4);
                if (velY > 0) aheadY = (byte) (velY + 4);
                else if (velY < 0) aheadY = (byte) (velY - 4);
                // moveByVelocity gets true as its second argument only for units outside states 0
                // and 13 whose velocity was built in this frame.
                if (GameCanvas.cellFlags(posX + aheadX, posY, true, 23) != 4 && GameCanvas.cellFlags(posX, posY + aheadY, true, 23) != 4)
                    moveByVelocity(true, (state != 0 && state != 13 && justStartedMoving));
                else if (side == 1) shownAnim = 10;
                else shownAnim = inCover ? 30 : 5;
            } else moveByVelocity(true, (state != 0 && state != 13 && justStartedMoving));
            // Cleared so the next frame starts from zero unless something else sets velocity.
            velY = 0;
            velX = 0;
        }
        // Side 0 anim 60 has no facing variants, so it is set directly, and only while active.
        if (shownAnim != 60 || side != 0) setFacingAnim(shownAnim, facing);
        else if (active) setAnimation(shownAnim);
    }

    /**
     * Returns 1 when within 4 px and standing, 0 when moving with facing set, and -1 when no
     * direction is found. With useRoute the direction comes from region routing and reverseDir
     * gets its opposite; otherwise it is the straight 8-way direction.
     */
    private int steerTo(int tx, int ty, byte[] route, boolean useRoute) {
        if (isWithinReach(tx, ty, 4)) {
            anim = (side == 1) ? 10 : 5;
            reverseDir = -1;
            return 1;
        }
        if (useRoute) {
            tmpDir = GameCanvas.chooseDirection(this, tx, ty, GameCanvas.findRegionsAt(tx, ty, null));
            reverseDir = (tmpDir + 4) & 7;
        } else {
            tmpDir = GameCanvas.getDirection(8, tx - posX, ty - posY);
        }
        if (tmpDir >= 0) {
            facing = tmpDir;
            anim = (side == 1) ? 5 : 15;
            return 0;
        }
        anim = (side == 1) ? 10 : 5;
        return -1;
    }

    /**
     * Fills one of the two shared static slots and points activeSlot at it. Returns -1 when
     * stats[8] is negative, 0 for the leader slot (leaderSlot) and 2 for the post slot (postSlot). It
     * also rewrites the static actionCode and actionFlags.
     */
    private int loadAction(boolean overwrite) {
        // stats[8] holds either a post record number (bit 1024 set) or a leader's actor index, and
        // a negative value means no action.
        tmpValue = stats[8];
        actionCode = stats[7] & 15;
        actionFlags = stats[15] & 112;
        if ((flags & 524288) == 524288) {
            actionCode = 1;
            actionFlags = 96;
        }
        if (tmpValue >= 0) {
            // A post record is 8 bytes at (stats[8] & 255) << 3, so record 3 starts at byte 24.
            // Bytes 0 to 3 hold the retreat point as big-endian pairs, bytes 4 and 5 signed
            // offsets to the post, and byte 6 the post facing.
            if (((tmpValue & 1024) == 1024) && tmpValue >= 0) {
                // The slot is rewritten only when another unit used it last or overwrite is set;
                // otherwise this unit's cached values stay.
                if ((activeSlot = postSlot)[2] != unitId || overwrite) {
                    activeSlot[0] = 2;
                    byte[] postRecords = GameCanvas.postRecords;
                    int recordPos = (tmpValue & 255) << 3;
                    // Entry 2 holds the record position only until unitId replaces it at the end.
                    activeSlot[2] = recordPos;
                    activeSlot[5] = ((postRecords[recordPos] & 255) << 8) | (postRecords[recordPos + 1] & 255);
                    activeSlot[6] = ((postRecords[recordPos + 2] & 255) << 8) | ((postRecords[recordPos + 2 + 1]) & 255);
                    diffX = postRecords[recordPos + 4];
                    diffY = postRecords[recordPos + 5];
                    tmpDir = postRecords[recordPos + 6];
                    // The post is the retreat point plus the offsets, so retreat (100, 200) with
                    // offsets 10 and -5 puts the post at (110, 195).
                    activeSlot[3] = activeSlot[5] + diffX;
                    activeSlot[4] = activeSlot[6] + diffY;
                    activeSlot[7] = tmpDir;
                    activeSlot[12] = 30;
                    activeSlot[13] = 30;
                    activeSlot[11] = (side == 1) ? 10 : 5;
                    activeSlot[10] = tmpDir;
                    // Entries 12 and 13 default to 30 frames each. actionFlags 16 with zero
                    // offsets uses anim 30 at the retreat point for side 0; with nonzero offsets
                    // it faces along them.
                    if (actionFlags == 16) {
                        if (diffX == 0 && diffY == 0) activeSlot[11] = (side == 1) ? 10 : 30;
                        else activeSlot[10] = GameCanvas.getDirection(8, diffX, diffY);
                    } else if (actionFlags == 32) {
                        activeSlot[12] = 10;
                        activeSlot[13] = 20;
                    } else if (actionFlags == 64) {
                        activeSlot[12] = 0;
                        activeSlot[13] = 20;
                    }
                    activeSlot[2] = unitId;
                }
            } else if ((activeSlot = leaderSlot)[2] != unitId || overwrite) {
                // In the leader form, stats[8] is the actor index of the unit being followed.
                Sprite leader = GameCanvas.actors[tmpValue];
                activeSlot[0] = 0;
                activeSlot[1] = leader.unitId;
                activeSlot[2] = unitId;
            }
            return activeSlot[0];
        }
        return -1;
    }

    /**
     * Draws nothing on cells with flag 32 set and flag 64 clear, and in aimMode draws nothing
     * outside the aim areas. drawingPreview skips both tests.
     */
    public final void draw(Graphics graphics) {
        // else binds to the inner if, so the aimMode filter applies only when not drawingPreview and the
        // cell does not hide the unit.
        if (!GameCanvas.drawingPreview) if (GameCanvas.cellFlags(posX, posY, true, 32) != 0 && GameCanvas.cellFlags(posX, posY, true, 64) == 0) return;
        else if (GameCanvas.aimMode) {
            boolean selected = false;
            if (GameCanvas.containsPoint(GameCanvas.aimArea.getBounds(), posX, posY)) selected = true;
            else if (GameCanvas.secondAimArea != null) if (GameCanvas.containsPoint(GameCanvas.secondAimArea.getBounds(), posX, posY)) selected = true;
            if (!selected) return;
        }
        // Side 0 first draws the shared aura sprite with this unit's frame, palette and flags, so
        // it lies under the unit.
        if (side == 0) {
            Sprite auraSprite;
            (auraSprite = GameCanvas.unitAuraSprite).showFrameAt(currentAnim, frameIndex, posX, posY);
            auraSprite.paletteIndex = paletteIndex;
            auraSprite.flags = flags;
            auraSprite.drawSprite(graphics, false);
        }
        drawSprite(graphics, false);
        int iconFrame = 0;
        boolean showIcon = true;
        Sprite icon = GameCanvas.statusIconSprite;
        // Icon priority is stunned 1, alert countdown 0, actionCode 4 frame 3, following a leader
        // 2, kind 5 frame 8, waiting on script opcode 2 frame 10, and otherwise none. The
        // loadAction call here also refills the shared slot and static fields.
        if (hp > 0) {
            if (hitStun > 0) iconFrame = 1;
            else if (alertTimer > 0) iconFrame = 0;
            else if ((stats[7] & 15) == 4) iconFrame = 3;
            else if (loadAction(false) == 0 && stats[7] != 7) iconFrame = 2;
            else if (stats[14] == 5) iconFrame = 8;
            else if (scriptOp == 2 && scriptWait >= 0) iconFrame = 10;
            else showIcon = false;
            // The bar is 20 px wide and filled to 20 × max(hp, 10) / max hp. So 100 of 200 fills
            // 10 px, and hp 5 still fills 1 px. The colour changes when hp drops to 132 or less
            // and again at 66 or less.
            if (state != 0 && stats[7] != 3) {
                int barX = posX + 3 - 10 - GameCanvas.cameraX;
                int barY = posY - 40 - GameCanvas.cameraY + Viewport.viewTop + 5;
                if (side == 1) {
                    barX++;
                    barY -= 9;
                }
                int barColor;
                if (hp > 132) barColor = -16711936;
                else if (hp > 66) barColor = 14013549;
                else barColor = 16711680;
                GameCanvas.drawMeter(graphics, barX, barY, 20, 20 * Math.max(hp, 10) / stats[side == 1 ? 5 : 11], barColor, -7829368);
            }
            if (showIcon) {
                int iconX = posX;
                int iconY = posY;
                if (side == 1) {
                    iconX += 3;
                    iconY -= 9;
                }
                icon.showFrameAt(iconFrame, GameCanvas.frameCounter, iconX, iconY);
                icon.draw(graphics);
            }
        }
    }

    /**
     * Search order is the leader actor from the slot, the remembered targetIndex, the nearest live
     * squad member, then liveAllies when alerted or alarmList when idle, and last the previous
     * frame's memory within 150. Idle units with actionCode 4 go straight to the memory.
     */
    private Sprite findTarget() {
        // range shrinks to each closer squad member found, so each later candidate must beat it.
        int range = isAttacking ? attackRange : sightRange;
        boolean isAlerted = (state != 0);
        if (isAlerted || actionCode != 4) {
            Sprite other;
            // A leader that is alive, passes canEngage and has a status other than 1 is taken
            // first, unless stats[7] is 7.
            if (isAlerted && loadAction(false) == 0 && (other = GameCanvas.actors[activeSlot[1]]).hp > 0 && canEngage(other, range, 2, sightRange) >= 0 && stats[7] != 7 && other.status != 1)
                return other;
            // The remembered type 2 target is kept while alive; attacking units also need
            // canEngage above 0 for it.
            if (isAlerted && targetIndex >= 0 && (other = GameCanvas.actors[targetIndex]).type == 2 && other.hp > 0) if (!isAttacking || canEngage(other, range, isAlerted ? 1 : 0, sightRange) > 0)
                return other;
            Squad closest = null;
            for (Squad troop = Squad.head; troop != null; troop = troop.nextInChain) {
                if (troop.hp > 0) if (troop.posture != 11) if (((Sprite) troop).anim != 15) {
                    int dist;
                    // A canEngage result below 0 is a miss, and other results serve as distances.
                    // For alerted or side 1 units a miss still counts if the member is within 25
                    // px (measured 20 px higher for side 1), so a miss at 20 px keeps dist 20.
                    if (((dist = canEngage(troop, range, (isAlerted ? 1 : 0), sightRange)) < 0 && isAlerted || dist < 0 && side == 1)
                            && (dist = GameCanvas.approxDistance(posX - troop.posX, posY - troop.posY - (side == 1 ? 20 : 0))) > 25) dist = -1;
                    if (dist < 0 || dist >= range) continue;
                    range = dist;
                    closest = troop;
                }
            }
            if (closest != null) return closest;
            if (isAlerted) {
                // Alerted units take the first ally in liveAllies that passes, not the nearest
                // one.
                for (int i = 0; i < Sprite.liveAllies.size(); i++) {
                    Sprite candidate = (Sprite) Sprite.liveAllies.elementAt(i);
                    if (canEngage(candidate, range, 1, sightRange) >= 0) return candidate;
                }
                return null;
            }
            // Idle units check alarmList, to which alerted units and bodies are added.
            for (int i = 0; i < Sprite.alarmList.size(); i++) {
                Sprite candidate = (Sprite) Sprite.alarmList.elementAt(i);
                if (canEngage(candidate, range, 0, sightRange) >= 0) return candidate;
            }
        }
        Sprite[] memory;
        // Odd frames read buffer A, which rememberUnit fills on even frames, and even frames read
        // B.
        if ((GameCanvas.frameCounter & 1) != 0) {
            memory = recentUnitsA;
            tmpValue = recentCountA;
        } else {
            memory = recentUnitsB;
            tmpValue = recentCountB;
        }
        for (int i = 0; i < tmpValue; i++) {
            Sprite candidate = memory[i];
            if (canEngage(candidate, 150, 2, sightRange) >= 0) return candidate;
        }
        return null;
    }

    /**
     * Message 9 alerts and relays. 3 and 5 become an alert unless the origin is type 22, and 1 at
     * a dead unit is relayed. Messages 3 and 9 never reach super.handleMessage; 5 falls through
     * into 3 and then does.
     */
    public final void handleMessage(int msg, int originIdx, int senderIdx) {
        switch (msg) {
            case 1:
                if (hp <= 0) {
                    sendMessage(1, originIdx);
                    return;
                }
                break;
            // With no break, 5 falls into 3.
            case 5:
                cancelAll();
                flags |= 512;
            case 3:
                if (GameCanvas.actors[originIdx].type != 22) handleMessage(9, unitId, senderIdx);
                else {
                    cancelAll();
                    flags |= 512;
                    resetSpecialObjects();
                }
                break;
            case 9: {
                // Alerting happens once, from state 0. The unit joins alarmList, and stats[7]
                // becomes 1 unless it is already 1, 3 or 7.
                if (hp > 0 && state == 0) {
                    Sprite.alarmList.addElement(this);
                    cancelAll();
                    flags |= 512;
                    resetSpecialObjects();
                    state = 1;
                    waitTimer = (short) (3 * GameCanvas.difficulty);
                    if (side == 1) waitTimer = 8;
                    if (stats[7] != 1 && stats[7] != 3 && stats[7] != 7) stats[7] = 1;
                }
                short senderTarget;
                // If the sender is a type 0 or 1 actor whose target this unit can see, that target
                // is adopted. The cast treats actors of those types as Minion.
                if ((GameCanvas.actors[senderIdx].type == 0 || GameCanvas.actors[senderIdx].type == 1) && (senderTarget = ((Minion) GameCanvas.actors[senderIdx]).targetIndex) != -1 && !GameCanvas.traceLine(posX, posY, GameCanvas.actors[senderTarget].posX, GameCanvas.actors[senderTarget].posY, 6, 55, hitPoint))
                    targetIndex = senderTarget;
                // The message is relayed even when this unit was already alerted.
                sendMessage(msg, originIdx);
                return;
            }
            default:
                break;
        }
        if (msg != 3) super.handleMessage(msg, originIdx, senderIdx);
    }

    /**
     * The amount is in the low 8 bits and flags sit above it. 256 and 512 skip difficulty scaling,
     * 512 also pushes and skips the squad alert, 1024 stuns for 200 frames, and 2048 kills
     * outright without music. Hits from the same type or on a dead unit are ignored.
     */
    public final void takeDamage(Sprite source, int damage) {
        if (hp > 0 && source.type != type) {
            // Flag 67108864 later stops the death push in mode 8.
            if (source.type == 61) flags |= 67108864;
            byte cell = -1;
            boolean flatHit = false;
            // A squad hit while this unit stands on a cover cell with no clear line to the leader
            // sets cell to -127. A side 0 unit not in its attack anim then takes a flat 40, with
            // all flag bits dropped.
            if (source.type == 2 && (Squad.mode == 0 || Squad.mode == 8) && (cell = GameCanvas.cellFlags(posX, posY, true, 2)) == 2
                    && GameCanvas.traceLine(posX, posY, Squad.head.posX, Squad.head.posY, 5, 55, hitPoint)) {
                if (side == 0 && unitStats[kindIndex][2] != anim) {
                    flatHit = true;
                    damage = 40;
                }
                cell = -127;
            }
            // The leader hitting from a cover cell through a blocked line kills a side 0 unit
            // outright unless the flat 40 applied.
            if (source == Squad.head) if (GameCanvas.cellFlags(Squad.head.posX, Squad.head.posY, true, 2) == 2)
                if (GameCanvas.traceLine(Squad.head.posX, Squad.head.posY, posX, posY, 5, 55, hitPoint)) if (!flatHit) if (side == 0) hp = 0;
            boolean isCarried = false;
            // Marked targets lose a fixed amount instead of the damage: 250 when idle, otherwise
            // 85, 30 or 50 by difficulty. It is halved with more than one mark or for side 1, so
            // an alerted unit at difficulty 4 with two marks loses 25.
            for (int i = 0; i < 3; i++)
                if (this == Squad.markedTargets[i]) {
                    isCarried = true;
                    int hpDeduct;
                    if (state == 0) hpDeduct = 250;
                    else if (GameCanvas.difficulty == 8) hpDeduct = 85;
                    else if (GameCanvas.difficulty == 2) hpDeduct = 30;
                    else hpDeduct = 50;
                    if (Squad.markedCount > 1 || side == 1) hpDeduct >>= 1;
                    hp -= hpDeduct;
                }
            // A stunned unit hit by the leader without the stun bit dies.
            if (hitStun > 0) if ((damage & 1024) != 1024) if (source == Squad.head) hp = 0;
            int stateBefore = state;
            if (source.type == 2) if (targetIndex < 0) targetIndex = source.unitId;
            // Alerts unless the squad hit is a push or comes in mode 2, and any hit alerts when
            // the low bits of stats[15] are 0.
            if (source.type == 2 && Squad.mode != 2 && (damage & 512) != 512 || (stats[15] & 15) == 0)
                handleMessage(9, unitId, unitId);
            // A type 14 source is replaced by the actor in its stats[6] for the push and the
            // memory below.
            if (source.type == 14) source = GameCanvas.actors[source.stats[6]];
            if ((damage & 1024) == 1024) {
                hitStun = 200;
                if (GameCanvas.followedSprite == this) GameCanvas.followedSprite = null;
                if ((stats[15] & 112) == 64) phase = 0;
            }
            if ((damage & 512) == 512) {
                tmpDir = GameCanvas.getDirection(8, posX - source.posX, posY - source.posY);
                startPush(tmpDir, 16);
            } else if (source.type == 2 && Squad.mode == 2) {
                recentCountA = 0;
                recentCountB = 0;
                for (int i = 0; i < 10; i++) {
                    recentUnitsA[i] = null;
                    recentUnitsB[i] = null;
                }
            } else {
                rememberUnit(source);
                rememberUnit(this);
            }
            int amount = damage & 255;
            boolean effectShown = false;
            // A zero-amount hit in the cover case shows its effect 15 px toward the leader; other
            // zero hits use showEffect(2).
            if (cell == -127 && amount == 0) {
                byte headDir = GameCanvas.getDirection(8, Squad.head.posX - posX, Squad.head.posY - posY);
                GameCanvas.addEffectSlot(0, (short) (posX + dirDx[headDir] * 15), (short) (posY + dirDy[headDir] * 15), 256);
                effectShown = true;
            } else if (amount == 0) {
                showEffect(2);
                effectShown = true;
            }
            // A side 0 unit in anim 30 whose line to the source is blocked within 30 px queues 30
            // again and shows the impact at hitPoint.
            if ((damage & 2048) == 0) if (anim == 30 && side == 0) if (GameCanvas.traceLine(posX, posY, source.posX, source.posY, 4, 55, hitPoint))
                if (GameCanvas.approxDistance(hitPoint[0] - posX, hitPoint[1] - posY) < 30) {
                    nextAnim = 30;
                    if (!effectShown) {
                        GameCanvas.addEffectSlot(0, (short) hitPoint[0], (short) hitPoint[1], 512);
                        effectShown = true;
                    }
                }
            if ((damage & 2048) != 0) hp = 0;
            if (!effectShown) GameCanvas.addEffectSlot(0, posX, (short) (posY - 8), 0);
            // Idle units take double, so 26 becomes 52.
            if (stateBefore == 0) amount <<= 1;
            // Alerted, unstunned side 0 units outside mode 8 scale the amount by difficulty/4. For
            // example, 26 at difficulty 2 gives 13.
            if ((damage & 512) != 512 && (damage & 256) != 256) if (stateBefore != 0) if (state != 0) if (hitStun <= 0) if (side == 0) if (Squad.mode != 8) amount = amount * GameCanvas.difficulty >> 2;
            // Kind 5 hit by the leader without the stun bit takes 300.
            if (stats[14] == 5) if (source == Squad.head) if ((damage & 1024) != 1024) amount = 300;
            if (!isCarried) hp -= amount;
            if (hp <= 0) {
                if (GameCanvas.followedSprite == this) GameCanvas.followedSprite = null;
                // Kind 5 fires a projectile on death unless a push killed it.
                if (stats[14] == 5) if ((damage & 512) != 512)
                    fire(facing, posX, posY, unitId, (byte) 0, true);
                state = 17;
                if (side == 1) facing = 0;
                Sprite.alarmList.addElement(this);
                status = 1;
                ++GameCanvas.killCount;
                GameCanvas.markArea(posX, posY, posX, posY, 8, true);
                alertTimer = 0;
                if ((damage & 256) != 0) {
                    ++GameCanvas.levelScores[3];
                    nextAnim = side == 1 ? 15 : 553;
                } else if ((damage & 512) != 0) {
                    if (stateBefore == 0) ++GameCanvas.levelScores[2];
                    nextAnim = side == 1 ? 15 : 551;
                } else if ((damage & 100) != 0) nextAnim = side == 1 ? 15 : 549;
                else nextAnim = (side == 1) ? 15 : (549);
                // Falling units search downward by tileSize while the cell's mask 63 flags are at
                // least 1, then fall a sixth of that distance per step. With tileSize 16 and two
                // flagged cells that is 32 / 6 = 5.
                if ((stats[15] & 112) == 32) {
                    flags |= 512;
                    targetY = posY;
                    while (GameCanvas.cellFlags(posX, targetY, true, 63) >= 1) targetY += GameCanvas.tileSize;
                    dropStep = (short) ((targetY - posY) / 6);
                }
                if ((damage & 2048) == 0) GameCanvas.playMusic(1);
                // stats[7] 3 ends the level with this unit.
                if (stats[7] == 3) {
                    GameCanvas.endLevel(this, 1);
                    return;
                }
            } else if (side != 1) nextAnim = 20;
        }
    }

    /**
     * Side 1 runs a sweeping tracer that can hit several sprites, and always returns true. Side 0
     * fires a hit-scan shot, or calls fire() for kind 5, gated by reloadTimer and the burst
     * counter. It returns true only after a hit-scan shot or when an inactive unit is mid-attack.
     */
    private boolean shootAt(Sprite enemy, int attackX, int attackY) {
        if (side == 1) {
            int aimY = attackY;
            int aimX = attackX;
            // Side 1 fires only while alertTimer is below 10, and only in GameCanvas.mode 0.
            if (alertTimer < 10) {
                if (enemy != null) {
                    aimX = enemy.posX;
                    aimY = enemy.posY;
                }
                if (GameCanvas.mode == 0) {
                    if (sweepTimer < 30) ++sweepTimer;
                    anim = side == 1 ? 10 : 5;
                    // Once sweepTimer reaches 30 a tracer goes out every frame while sweepOffset
                    // runs -8..7, for 16 frames. Then sweepTimer drops to -1 and refills over 31
                    // frames.
                    if (sweepTimer == 30) {
                        if (sweepOffset == -8) {
                            GameCanvas.stopMusic(0);
                            GameCanvas.playMusic(6);
                        }
                        // the aim point sweeps across the target as sweepOffset runs from -8 to 7
                        int sweepX = aimX + sweepOffset / 2 * (aimX - posX) / 8;
                        // A target 80 px away on x gives -4 × 80 / 8 = -40 on the first sweep
                        // frame and 3 × 80 / 8 = 30 on the last.
                        int sweepY = aimY + sweepOffset / 2 * (aimY - posY) / 8;
                        if (++sweepOffset == 8) {
                            sweepOffset = -8;
                            sweepTimer = -1;
                        }
                        int endY = sweepY;
                        int endX = sweepX;
                        // The line starts at the facing's x offset from posX. A blocked line is
                        // cut at hitPoint and reach is shortened to match.
                        int originX = posX + directionOffsets[facing];
                        short originY = posY;
                        int reach = GameCanvas.approxDistance(endX - originX, endY - originY);
                        if (GameCanvas.traceLine(endX, endY, originX, originY, 6, 55, hitPoint)) {
                            endX = hitPoint[0];
                            endY = hitPoint[1];
                            reach = GameCanvas.approxDistance(originX - endX, originY - endY);
                        }
                        GameCanvas.addEffectSlot(2, (short) (endX - originX >> 1), (short) (endY - originY >> 1), (originX << 16) + originY | Integer.MIN_VALUE);
                        Sprite victim = null;
                        for (int i = 0; i < GameCanvas.updateList.size(); i++) {
                            Sprite candidate;
                            // Every live sprite on the line in updateList is hit; type 44 takes
                            // 150.
                            if ((candidate = (Sprite) GameCanvas.updateList.elementAt(i)) != this && candidate.hp > 0 && candidate.inLineOfFire(this)) {
                                short[] box = candidate.getBounds();
                                // A sprite counts when the segment meets its box and its distance,
                                // less its larger box side, is under reach.
                                if (Sprite.segmentMeetsBox(originX, originY, endX, endY, box[0], box[1], box[2], box[3])
                                        && GameCanvas.approxDistance(candidate.posX - originX, candidate.posY - originY) - Math.max(box[3] - box[1], box[2] - box[0]) < reach) {
                                    if (candidate.type == 44) candidate.takeDamage(this, 150);
                                    else candidate.takeDamage(this, 30);
                                }
                            }
                        }
                        // Non-squad shooters pick the one squad member nearest on the line, and
                        // the walk stops at the first member with hp 0 or less.
                        if (type != 2) {
                            for (Squad troop = Squad.head; troop != null && troop.hp > 0; troop = troop.nextInChain) {
                                short[] box = troop.getBounds();
                                int dist;
                                if (Sprite.segmentMeetsBox(originX, originY, endX, endY, box[0], box[1], box[2], box[3])
                                        && (dist = GameCanvas.approxDistance(troop.posX - originX, troop.posY - originY) - Math.max(box[3] - box[1], box[2] - box[0])) < reach) {
                                    reach = dist;
                                    victim = troop;
                                }
                            }
                        }
                        // Only that member takes 30; with none, an impact is drawn at the line's
                        // end.
                        if (victim != null) victim.takeDamage(this, 30);
                        else GameCanvas.addEffectSlot(0, (short) endX, (short) endY, 256);
                        anim = side == 1 ? 0 : 5;
                    }
                }
                facing = GameCanvas.getDirection(8, aimX - posX, aimY - posY);
            }
            return true;
        }
        // An off-screen side 0 unit does not shoot at a squad member.
        if (!GameCanvas.isOnScreen(this) && enemy != null && enemy.type == 2) return false;
        // The shot damage depends on difficulty and on whether the windup is 30.
        short attackAnim = side == 1 ? sideStats[kindIndex][2] : unitStats[kindIndex][2];
        short windup = unitStats[kindIndex][3];
        int shotDamage;
        // Difficulty 4 gives 18 or 26, difficulty 8 gives 10 or 18, and any other gives 22 or 34,
        // the lower value being for windup 30.
        if (GameCanvas.difficulty == 4) {
            if (windup == 30) shotDamage = 18;
            else shotDamage = 26;
        } else if (GameCanvas.difficulty == 8) {
            if (windup == 30) shotDamage = 10;
            else shotDamage = 18;
        } else if (windup == 30) shotDamage = 22;
        else shotDamage = 34;
        short reload = unitStats[kindIndex][4];
        short burst = unitStats[kindIndex][6];
        if (enemy != null) {
            attackX = enemy.posX;
            attackY = enemy.posY;
            if (enemy.type == 2 && GameCanvas.activeSquad != enemy) {
            }
        } else if (GameCanvas.traceLine(posX, posY, attackX, attackY, 6, 55, hitPoint)) {
            attackX = hitPoint[0];
            attackY = hitPoint[1];
        }
        // burstFrames counts frames spent in the attack animation. At the burst length the unit
        // stops firing until burstPause clears it.
        if (burstFrames == burst) {
            if (burstPause == -1) burstPause = 0;
            anim = side == 1 ? 10 : 5;
            setFacingAnim(anim, facing);
            return false;
        }
        // Counts calls that start in the attack anim. An inactive unit there returns before
        // counting or reloading.
        if (anim == attackAnim) {
            if (!active) return true;
            ++burstFrames;
        }
        facing = GameCanvas.getDirection(8, attackX - posX, attackY - posY);
        // reloadTimer is capped at the reload and must fall below 0 to fire. Kind 1's 10 is cut to
        // 5, and the shot comes on the sixth call.
        if (reloadTimer > reload) reloadTimer = reload;
        if (--reloadTimer < 0) {
            reloadTimer = reload;
            anim = attackAnim;
            // Kind 5 skips the hit-scan and launches with fire() instead.
            if (kindIndex != 5) {
                if (enemy != null && enemy.type == 2 && (kindIndex == 1 || kindIndex == 3 || kindIndex == 6)) {
                    Math.abs(enemy.facing - facing);
                }
                currentPattern = shotPattern;
                // Shots at a squad member in posture 4 or 5, or at rest, behind cover go to a nearby
                // ally. With none found there is no shot, though the timer and animation were
                // already reset.
                if (enemy != null && enemy.type == 2 && (((Squad) enemy).posture == 5 || ((Squad) enemy).posture == 4 || ((Squad) enemy).atRest)
                        && GameCanvas.traceLine(posX, posY, enemy.posX, enemy.posY, 4, 63, hitPoint)
                        && (!((Squad) enemy).atRest || GameCanvas.traceLine(posX, posY, enemy.posX, enemy.posY, 5, 55, hitPoint))
                        && (enemy = GameCanvas.findNearbyAlly(enemy)) == null) {
                    return false;
                }
                if (patternPos >= currentPattern.length) patternPos = 0;
                // firstKind6Shot is static, so only the first kind 6 shot across all units deals 0.
                if (kindIndex == 6 && firstKind6Shot) {
                    shotDamage = 0;
                    firstKind6Shot = false;
                }
                if ((kindIndex == 1 || kindIndex == 3) && currentPattern[patternPos++] == 0) shotDamage = 0;
                // Impact and tracer effects are left out on cells with flag bits 96 unless aimMode
                // is set.
                boolean hideEffects = !GameCanvas.aimMode && GameCanvas.cellFlags(posX, posY, true, 96) != 0;
                if (enemy != null) {
                    // inCover and counters[10] override the computed damage, even a 0 from the
                    // shot pattern.
                    if (inCover) shotDamage = 70;
                    if (GameCanvas.counters[10] > 0) shotDamage = 100;
                    enemy.takeDamage(this, shotDamage);
                    Squad.flags2 |= 512;
                    Squad.underFire = true;
                } else if (!hideEffects) GameCanvas.addEffectSlot(0, (short) attackX, (short) attackY, 512);
                // The tracer runs from the unit to the aim point and is drawn from 8 px above
                // posY.
                if (!hideEffects) GameCanvas.addEffectSlot(2, (short) (attackX - posX), (short) (attackY - posY), (posX << 16) + posY - 8);
                rememberUnit(this);
                return true;
            }
            fire(facing, posX, posY, unitId, (byte) 0, true);
        }
        // Side 0 calls that fire no hit-scan shot end in anim 5, including kind 5 after fire().
        anim = 5;
        return false;
    }

    /**
     * Buffer A fills on even frames and B on odd ones. At 10 entries further units are dropped
     * until the count is reset.
     */
    public static final void rememberUnit(Sprite unit) {
        if ((GameCanvas.frameCounter & 1) == 0) {
            if (recentCountA < 10) recentUnitsA[recentCountA++] = unit;
        } else if (recentCountB < 10) recentUnitsB[recentCountB++] = unit;
    }

    /**
     * currentAnim 35 or 36 puts the unit straight into the corpse state, added to alarmList only once.
     */
    public final void showFrameAt(int imageId, int frame, int x, int y) {
        super.showFrameAt(imageId, frame, x, y);
        if (currentAnim == 35 || currentAnim == 36) {
            hp = 0;
            state = 18;
            anim = (side == 1 ? 17 : 547);
            flags |= 16777216;
            if (!Sprite.alarmList.contains(this)) Sprite.alarmList.addElement(this);
            status = 1;
        }
    }
}
