/**
 * The player's soldiers (type 2) and, in its statics, the team: the chain of live members led by
 * head, the command cursor, the roster shown on the HUD and the orders in progress.
 * <p>
 * The head reads the keys while the game runs in mode 0: the arrows and 2, 4, 6, 8 move the
 * cursor, the view follows it, and fire (or 5) gives an order for what lies under it: a visible
 * enemy is shot at, an object is walked to and used, and empty ground is walked to; in aim mode
 * it marks the enemies to shoot when the squad goes in. The other members follow the member ahead
 * of them. Every volley costs a round of ammoCounts.
 */
public class Squad extends Sprite {
    private static final int STAND = 0, WALK = 5, SHOOT = 10, DOWN = 15;
    /**
     * Range of a squad shot, frames a use takes, and damage of one soldier's body shot.
     */
    private static final int SHOT_RANGE = 200, USE_FRAMES = 30, SHOT_DAMAGE = 60;

    public static Squad head;
    public static Sprite cursor, marker;
    public static byte mode;
    public static byte cursorAction;
    public static int pendingAction, actionType;
    public static Sprite hoverTarget, useTarget, lastTarget, deferredTarget, selectedGroup, flagTemplate;
    public static int[] ammoCounts = new int[2];
    public static Sprite[] markedTargets = new Sprite[3];
    public static int markedCount;
    /**
     * The roster: the actor index of each soldier in HUD order, with bit 0x800 once it is down.
     */
    public static short[] rosterIds = {-1, -1, -1, -1};
    public static int rosterCount;
    public static int stateFlags, flags2, chainLength, survivorCount;
    public static int actionTimer, actionDelay = USE_FRAMES, attackSlot, cancelTimer, dwellTimer, selectedSlot, selectedIndex;
    public static int scrollX, scrollY;
    public static boolean regrouping, underFire, fastForward, updateEnabled, showBar, interactPending, retreating, groupActive;
    private static int cursorSpeed;
    private static int[] drawnAmmo = {-1, -1};

    public Squad nextInChain;
    /**
     * The member this one follows; the head follows itself.
     */
    public Squad memberAhead;
    public int posture;
    public boolean atRest;
    public int rosterSlot;
    private final short[] box = new short[4];
    private int drawnHp = -1;
    private int shotTimer;

    /**
     * Besides taking the soldier into the world, adds it to the roster the first time and puts a
     * live soldier at the end of the chain. The first soldier of a chain counts it afresh, the
     * first of a level also starts a new roster, and the move marker is made once.
     */
    public void enterWorld(boolean keepState) {
        if (head == null) {
            chainLength = survivorCount = 0;
            if (rosterCount == 0) {
                for (int i = 0; i < rosterIds.length; i++) {
                    rosterIds[i] = -1;
                }
                drawnAmmo[0] = drawnAmmo[1] = -1;
            }
        }
        if (!keepState) {
            hp = stats[11];
        }
        if (hp > 0) {
            flags = (flags | 0x20c) & ~0x8000;
        }
        super.enterWorld(keepState);
        GameCanvas.updateList.removeElement(this);
        int slot = 0;
        while (slot < rosterCount && (rosterIds[slot] & ~0x800) != unitId) {
            slot++;
        }
        if (slot == rosterCount && rosterCount < rosterIds.length) {
            rosterIds[rosterCount++] = unitId;
        }
        rosterSlot = slot;
        drawnHp = -1;
        if (hp > 0 && !inChain()) {
            nextInChain = null;
            memberAhead = this;
            if (head == null) {
                head = this;
            } else {
                Squad last = head;
                while (last.nextInChain != null) {
                    last = last.nextInChain;
                }
                last.nextInChain = this;
                memberAhead = last;
            }
            chainLength++;
            survivorCount++;
        }
        if (marker == null && cursor != null) {
            marker = cursor.spawn(posX, posY, 0, 26);
        }
    }

    private boolean inChain() {
        for (Squad s = head; s != null; s = s.nextInChain) {
            if (s == this) {
                return true;
            }
        }
        return false;
    }

    public void loadState() {
        super.loadState();
        nextInChain = null;
        posture = 0;
        atRest = false;
        shotTimer = 0;
    }

    public short[] getBounds() {
        box[0] = (short) (posX + bounds[0]);
        box[1] = (short) (posY + bounds[1]);
        box[2] = (short) (posX + bounds[2]);
        box[3] = (short) (posY + bounds[3]);
        return box;
    }

    /**
     * One frame of a live member: the head reads the orders, every member moves toward its
     * destination, shoots its target and shows the matching animation. A member that stands on
     * a cover cell (collision bit 2) takes cover (stance 4), and a pose set from outside (anim)
     * shows until the member walks.
     */
    public void update() {
        updateMotion();
        if (this == head) {
            if ((stateFlags & 0x2000) != 0) {
                stateFlags &= ~0x2000;
                goIn();
            }
            if (updateEnabled && GameCanvas.mode == 0) {
                control();
            }
            if (regrouping) {
                regrouping = false;
                regroup();
            }
            updateHud();
        } else if (memberAhead != null && !isWithinReach(memberAhead.posX, memberAhead.posY, 24)) {
            targetX = (short) (memberAhead.posX - dirDx[memberAhead.facing] * 16);
            targetY = (short) (memberAhead.posY - dirDy[memberAhead.facing] * 16);
        }
        int base = STAND;
        if (posture != 9 && !isWithinReach(targetX, targetY, 3)) {
            int dir = GameCanvas.chooseDirection(this, targetX, targetY, GameCanvas.findRegionsAt(targetX, targetY, null));
            if (dir >= 0 && dir < 8) {
                facing = dir;
                velX = (byte) (dirDx[dir] * 3);
                velY = (byte) (dirDy[dir] * 3);
                moveByVelocity(true, false);
                velX = velY = 0;
                base = WALK;
            } else {
                targetX = posX;
                targetY = posY;
            }
        }
        if (lastTarget != null && base == STAND) {
            if (lastTarget.hp <= 0) {
                lastTarget = null;
            } else {
                facing = GameCanvas.getDirection(8, lastTarget.posX - posX, lastTarget.posY - posY) & 7;
                if (shotTimer > 0) {
                    shotTimer--;
                    base = SHOOT;
                }
            }
        }
        if (posture < 8) {
            setStance(base == STAND && GameCanvas.cellFlags(posX, posY, true, 2) == 2 ? 4 : 0);
        }
        if (base == WALK) {
            anim = 0;
        }
        if (anim > 0) {
            setAnimation(anim);
        } else {
            setFacingAnim(base, facing);
        }
    }

    /**
     * stateFlags bit 0x2000: the squad goes in. The door (type 7) whose choice set it is used, and
     * the enemies marked in aim mode, or else those in sight (GameCanvas.findAttackTargets), are
     * shot.
     */
    private void goIn() {
        if (useTarget != null && useTarget.type == 7) {
            Sprite door = useTarget;
            useTarget = null;
            door.activate(true);
        }
        Sprite[] targets = markedCount > 0 ? markedTargets : GameCanvas.findAttackTargets();
        for (int i = 0; i < targets.length; i++) {
            if (targets[i] != null && targets[i].hp > 0) {
                targets[i].takeDamage(this, SHOT_DAMAGE);
            }
        }
        for (int i = 0; i < markedTargets.length; i++) {
            markedTargets[i] = null;
        }
        markedCount = 0;
    }

    /**
     * The head's part of a frame: moves the cursor with the keys, keeps it in view, and carries
     * out the fire key and the object in use.
     */
    private void control() {
        int dx = 0;
        int dy = 0;
        if (GameCanvas.takeKeyFlag(1 | 64, false)) {
            dy = -1;
        } else if (GameCanvas.takeKeyFlag(2 | 4096, false)) {
            dy = 1;
        }
        if (GameCanvas.takeKeyFlag(4 | 256, false)) {
            dx = -1;
        } else if (GameCanvas.takeKeyFlag(8 | 1024, false)) {
            dx = 1;
        }
        if (dx != 0 || dy != 0) {
            if (cursorSpeed < 8) {
                cursorSpeed++;
            }
            cursor.posX += dx * cursorSpeed;
            cursor.posY += dy * cursorSpeed;
        } else {
            cursorSpeed = 2;
        }
        if (hoverTarget == null) {
            cursor.playAnim(cursorAction);
        }
        scrollX = scrollY = 0;
        if (GameCanvas.followedSprite == null) {
            // The view scrolls when the cursor pushes at its edge, and comes back onto the map
            // when it lies off it.
            int left = GameCanvas.cameraX;
            int top = GameCanvas.cameraY;
            int margin = 40;
            if (dx < 0 && cursor.posX < left + margin || dx > 0 && cursor.posX > left + Viewport.viewWidth - margin) {
                scrollX = dx * cursorSpeed;
            }
            if (dy < 0 && cursor.posY < top + margin || dy > 0 && cursor.posY > top + Viewport.viewHeight - margin) {
                scrollY = dy * cursorSpeed;
            }
            if (left < 0 || left > GameCanvas.maxScrollX) {
                scrollX = left < 0 ? 2 : -2;
            }
            if (top < 0 || top > GameCanvas.maxScrollY) {
                scrollY = top < 0 ? 2 : -2;
            }
            if (scrollX != 0 || scrollY != 0) {
                GameCanvas.glideTo(left + Viewport.centerX + scrollX, top + Viewport.centerY + scrollY, 1);
            }
            cursor.posX = (short) Math.max(left + scrollX, Math.min(cursor.posX, left + scrollX + Viewport.viewWidth - 1));
            cursor.posY = (short) Math.max(top + scrollY, Math.min(cursor.posY, top + scrollY + Viewport.viewHeight - 1));
        }
        if (GameCanvas.takeKeyFlag(262656, true)) {
            order();
        }
        if (useTarget != null && GameCanvas.counters[10] == 0 && isWithinReach(useTarget.posX, useTarget.posY, 20)) {
            targetX = posX;
            targetY = posY;
            if (useTarget.type == 7) {
                // An object of type 7 offers its choices in mode 1 with the door picture.
                GameCanvas.counters[12] = 1;
                GameCanvas.setMode((byte) 1, -1);
            } else {
                GameCanvas.counters[10] = 1;
                actionTimer = 0;
            }
        }
        if (GameCanvas.counters[10] > 0 && useTarget != null && ++actionTimer >= actionDelay) {
            GameCanvas.counters[10] = 0;
            Sprite used = useTarget;
            useTarget = null;
            used.status = 1;
            GameCanvas.objectiveCheckDue = true;
            used.activate(true);
        }
        if (marker != null && (marker.flags & 0x200) != 0 && isWithinReach(marker.posX, marker.posY, 8)) {
            marker.flags &= ~0x200;
        }
    }

    /**
     * The fire key: shoot the enemy under the cursor (or close in on it when no one can), use the
     * object under it, or walk there. The aim that Minion.tryAttack set picks the blow: close
     * combat (cursorAction 5) is the head's silent takedown, damage bits 2048 and 512; a head
     * shot (4) is a volley with bit 256 that no soldier survives; any other a plain volley.
     */
    private void order() {
        Sprite target = hoverTarget;
        useTarget = null;
        GameCanvas.counters[10] = 0;
        marker.flags &= ~0x200;
        if (GameCanvas.aimMode) {
            markTarget(target);
        } else if (target != null && target.type <= 1 && target.hp > 0) {
            lastTarget = target;
            targetX = posX;
            targetY = posY;
            if (cursorAction == 5) {
                target.takeDamage(this, 2048 | 512);
            } else if (cursorAction == 1 || !volley(target, cursorAction == 4 ? 256 | 255 : SHOT_DAMAGE)) {
                // Out of sight or out of range: close in on it.
                targetX = target.posX;
                targetY = target.posY;
            }
        } else if (target != null && target.type != 2) {
            useTarget = target;
            lastTarget = null;
            targetX = target.posX;
            targetY = target.posY;
        } else {
            lastTarget = null;
            targetX = cursor.posX;
            targetY = cursor.posY;
            marker.posX = cursor.posX;
            marker.posY = cursor.posY;
            marker.flags |= 0x200;
        }
    }

    /**
     * In aim mode fire marks the enemy under the cursor, up to three, with Minion.targetMarker
     * shown above each. Leaving aim mode by 3 (stateFlags bit 0x2000) has them all shot.
     */
    private static void markTarget(Sprite target) {
        if (target == null || target.type > 1 || target.hp <= 0 || markedCount >= markedTargets.length) {
            return;
        }
        for (int i = 0; i < markedTargets.length; i++) {
            if (markedTargets[i] == target) {
                return;
            }
        }
        for (int i = 0; i < markedTargets.length; i++) {
            if (markedTargets[i] == null) {
                markedTargets[i] = target;
                markedCount++;
                break;
            }
        }
        if (Minion.targetMarker == null) {
            Minion.targetMarker = cursor.spawn((short) 0, (short) 0, 0, 26);
        }
    }

    /**
     * Every member that sees the target within range fires once with damage; the volley costs one
     * round of the first weapon, or of the second when the first is empty, and none when no one
     * can fire. Returns whether it was fired.
     */
    private static boolean volley(Sprite target, int damage) {
        int weapon = ammoCounts[0] > 0 ? 0 : 1;
        if (ammoCounts[weapon] <= 0) {
            return false;
        }
        boolean fired = false;
        for (Squad member = head; member != null; member = member.nextInChain) {
            if (GameCanvas.approxDistance(target.posX - member.posX, target.posY - member.posY) <= SHOT_RANGE && member.sees(target)) {
                fired = true;
                member.shotTimer = 6;
                member.facing = GameCanvas.getDirection(8, target.posX - member.posX, target.posY - member.posY) & 7;
                GameCanvas.addEffectSlot(2, (short) (target.posX - member.posX), (short) (target.posY - member.posY),
                        (member.posX << 16) + member.posY - 14);
                if (target.hp > 0) {
                    target.takeDamage(member, damage);
                }
            }
        }
        if (fired) {
            ammoCounts[weapon]--;
        }
        return fired;
    }

    /**
     * A free line from the member to the target, head or feet to head or feet, as the cursor's
     * aim tests it.
     */
    private boolean sees(Sprite target) {
        for (int i = 0; i < 4; i++) {
            if (!GameCanvas.traceLine(posX, posY - (i & 1) * 14, target.posX, target.posY - (i >> 1) * 14, 6, 55, hitPoint)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Redraws the HUD slots whose soldier health or ammunition changed.
     */
    public static void updateHud() {
        for (int weapon = 0; weapon < 2; weapon++) {
            if (drawnAmmo[weapon] != ammoCounts[weapon]) {
                drawnAmmo[weapon] = ammoCounts[weapon];
                GameCanvas.drawHud(2, weapon, ammoCounts[weapon]);
            }
        }
        for (int slot = 0; slot < rosterCount; slot++) {
            Squad member = (Squad) GameCanvas.actors[rosterIds[slot] & ~0x800];
            if (member.drawnHp != member.hp) {
                member.drawnHp = member.hp;
                GameCanvas.drawHud(3, member.rosterSlot, member.hp);
            }
        }
    }

    /**
     * Every member but the head goes to its place in a line behind the head.
     */
    public static void regroup() {
        int place = 1;
        for (Squad member = head.nextInChain; member != null; member = member.nextInChain, place++) {
            member.targetX = (short) (head.posX - dirDx[head.facing] * 16 * place);
            member.targetY = (short) (head.posY - dirDy[head.facing] * 16 * place);
        }
    }

    public static void setPostures(byte stance) {
        for (Squad member = head; member != null; member = member.nextInChain) {
            member.posture = stance;
        }
    }

    public final boolean facesDirection(int dir) {
        int turn = facing - dir & 7;
        return turn <= 1 || turn == 7;
    }

    public final void setPosition(short x, short y) {
        posX = targetX = x;
        posY = targetY = y;
        enterWorld(true);
    }

    public final void setStance(int stance) {
        posture = stance;
        atRest = stance == 4 || stance == 5;
    }

    public final void setAnimState(int id) {
        anim = id;
        setAnimation(id);
    }

    /**
     * Sends the member dx, dy from where it stands; 0, 0 stops it.
     */
    public final void setOffset(int dx, int dy) {
        targetX = (short) (posX + dx);
        targetY = (short) (posY + dy);
    }

    /**
     * A member whose health runs out leaves the chain and is marked down on the roster; the one
     * behind it follows the one ahead.
     */
    public void takeDamage(Sprite src, int damage) {
        if (hp <= 0) {
            return;
        }
        underFire = true;
        hp -= damage & 255;
        if ((damage & 2048) != 0) {
            hp = 0;
        }
        if (hp > 0) {
            return;
        }
        hp = 0;
        status = 1;
        flags |= 0x1000000;
        markCell(true);
        setFacingAnim(DOWN, 0);
        if (rosterSlot < rosterCount) {
            rosterIds[rosterSlot] |= 0x800;
        }
        Squad prev = null;
        for (Squad s = head; s != null; prev = s, s = s.nextInChain) {
            if (s == this) {
                if (prev == null) {
                    head = nextInChain;
                    if (head != null) {
                        head.memberAhead = head;
                    }
                } else {
                    prev.nextInChain = nextInChain;
                    if (nextInChain != null) {
                        nextInChain.memberAhead = prev;
                    }
                }
                chainLength--;
                survivorCount--;
                break;
            }
        }
        nextInChain = null;
        drawnHp = -1;
        updateHud();
    }
}
