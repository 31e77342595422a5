/*
 * Tests run in name order against one emulator session opened once in start(), so each test builds
 * on the positions, kills and scores left by the ones before it. start() types a sequence into the
 * level-select menu, opens an entry and waits for states 25 and then 0. The helpers wrap PlayTest
 * lookups, and shoot aims the cursor by key nudges checked against the paint-time hover action.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 2's yard, reached from level select through the zone in the south-west corner: the
 * squad's aim, a door choice, a charge, a kind-5 enemy's blast and cover, played in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class YardTest {
    /**
     * The waits fail the run if state 25 doesn't come within 15 s or state 0 within 2 s after
     * that.
     */
    @BeforeClass
    public static void start() {
        Emulator.start();
        Emulator.toMenu(false);
        MenuTest.type(-1, -1, -2, -2, -3);
        MenuTest.open(1, 18);
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.waitFor(25, 15000);
        Emulator.press(-5);
        Emulator.waitFor(0, 2000);
    }

    @AfterClass
    public static void stop() {
        Emulator.stop();
    }

    static Object actor(int index) {
        return PlayTest.actor(index);
    }

    static int hp(Object sprite) {
        return PlayTest.hp(sprite);
    }

    /**
     * Tests d, e and f read rows 2 and 3 and expect totals that grow across tests.
     */
    static int score(int row) {
        return ((int[]) Emulator.get("levelScores"))[row];
    }

    /**
     * Points the cursor at the enemy's head (action 4) or body (close combat 5 within reach),
     * nudging it until the hover test shows that aim, and fires.
     */
    static void shoot(Object enemy, int action) {
        // The head aim is 29 above the enemy's posY and any other aim 8 above, so an enemy at posY
        // 240 gets y 211 for action 4.
        int y = PlayTest.at(enemy, "posY") - (action == 4 ? 29 : 8);
        Emulator.moveCursor(PlayTest.at(enemy, "posX"), y);
        // At most eight nudges of two frames each; if the aim never matches, the shot is still
        // fired.
        for (int i = 0; i < 8 && PlayTest.num(Emulator.getAtPaint("Squad", "cursorAction")) != action; i++) {
            // The key is chosen by comparing the cursor's posY with the target y.
            Emulator.press(PlayTest.at(Emulator.get("Squad", "cursor"), "posY") > y ? -1 : -2);
            Emulator.frames(2);
        }
        Emulator.press(-5);
        Emulator.frames(3);
    }

    @Test
    public void a_theZoneLeadsToTheYardWhereTheSquadHoldsItsArrivalPose() {
        PlayTest.walkTo(28, 290);
        // The squad walks first to 28,290 so the walk into the zone starts from a known spot.
        assertEquals(1, PlayTest.walkIntoZone(28, 344));
        Emulator.frames(3);
        assertEquals("the checkpoint's world", 1, PlayTest.num(Emulator.get("Sprite", "currentScene")));
        Object head = Emulator.get("Squad", "head");
        assertEquals(430, PlayTest.at(head, "posX"));
        assertEquals("it came in facing down", 4, PlayTest.num(Emulator.field(head, "facing")));
        assertEquals("but the pose lasts while it stands", 2, PlayTest.num(Emulator.field(head, "currentAnim")));
        PlayTest.walkTo(470, 320);
        assertEquals("walking ends it", 0, PlayTest.num(Emulator.field(head, "anim")));
    }

    @Test
    public void b_aDoorChoiceSendsTheSquadInOnTheEnemiesInSight() {
        Object door = actor(13);
        Emulator.moveCursor(680, 300);
        Emulator.moveCursor(PlayTest.at(door, "posX"), PlayTest.at(door, "posY") - 8);
        Emulator.press(-5);
        Emulator.waitFor(() -> PlayTest.mode() == 1, 10000);
        int ammo = PlayTest.ammo();
        Emulator.press(-1);
        Emulator.waitFor(() -> PlayTest.mode() == 0, 2000);
        Emulator.frames(3);
        assertEquals("the enemy in sight is shot, double while unaware", 80, hp(actor(14)));
        assertEquals("not the one behind the wall", 200, hp(actor(15)));
        assertEquals(ammo, PlayTest.ammo());
        assertEquals("the choice is not offered again", 0, PlayTest.mode());
        // Actor 14 is removed here, since the later tests run in the same session.
        PlayTest.kill(actor(14));
    }

    @Test
    public void c_theChargeHitsTheUnitsInFrontOfIt() {
        PlayTest.walkTo(416, 300);
        PlayTest.walkTo(416, 230);
        Object charge = actor(16);
        Emulator.moveCursor(PlayTest.at(charge, "posX"), PlayTest.at(charge, "posY") - 8);
        Emulator.frames(2);
        Emulator.press(-5);
        Object head = Emulator.get("Squad", "head");
        int headHp = hp(head);
        // Head hp is read before the charge goes off, and the wait allows up to 15 s for its
        // status to reach 1.
        Emulator.waitFor(() -> PlayTest.num(Emulator.field(charge, "status")) == 1, 15000);
        // The charge is marked used just before its blast, in the same frame: let that frame end.
        Emulator.frames(1);
        assertTrue("the enemy in front is down", hp(actor(17)) <= 0);
        assertEquals("the squad beside it is not hit", headHp, hp(head));
    }

    @Test
    public void d_closeCombatIsASilentTakedown() {
        Object enemy = actor(18);
        PlayTest.walkTo(500, 240);
        PlayTest.walkTo(610, 240);
        // Standing 18 units left of the enemy at the same posY keeps it within reach for action 5.
        PlayTest.walkTo(PlayTest.at(enemy, "posX") - 18, PlayTest.at(enemy, "posY"));
        int ammo = PlayTest.ammo();
        shoot(enemy, 5);
        assertTrue(hp(enemy) <= 0);
        assertEquals("counted as a silent kill", 1, score(2));
        assertEquals("no round spent", ammo, PlayTest.ammo());
    }

    @Test
    public void e_oneHeadShotKillsASoldierAtFullHealth() {
        Object enemy = actor(19);
        PlayTest.walkTo(700, 240);
        shoot(enemy, 4);
        assertTrue(hp(enemy) <= 0);
        assertEquals("counted as a head shot", 1, score(3));
    }

    @Test
    public void f_aKind5EnemyShotDownBlowsUpWithItsNeighbour() {
        PlayTest.walkTo(736, 210);
        PlayTest.walkTo(736, 110);
        Object bomber = actor(20);
        Object neighbour = actor(21);
        Object head = Emulator.get("Squad", "head");
        int headHp = hp(head);
        shoot(bomber, 4);
        assertTrue(hp(bomber) <= 0);
        assertTrue("the blast takes the unit beside it", hp(neighbour) <= 0);
        // Test e left this row at 1, so 2 means the bomber's kill was counted as a head shot and
        // the neighbour's death added nothing.
        assertEquals(2, score(3));
        assertEquals("the squad stands outside its reach", headHp, hp(head));
    }

    @Test
    public void g_shotsAtTheSquadInCoverGoToTheAllyBesideIt() {
        Object ally = actor(23);
        assertTrue(((Vector<?>) Emulator.get("Sprite", "liveAllies")).contains(ally));
        PlayTest.walkTo(575, 104);
        PlayTest.walkTo(575, 88);
        PlayTest.walkTo(454, 88);
        Object head = Emulator.get("Squad", "head");
        // The second squad unit in the chain is tracked as well, to show that neither unit takes
        // the shots.
        Object second = Emulator.field(head, "nextInChain");
        // Ten frames pass after the walk before the posture is read.
        Emulator.frames(10);
        assertEquals("in cover", 4, PlayTest.num(Emulator.field(head, "posture")));
        int headHp = hp(head);
        int secondHp = hp(second);
        // Waits up to 20 s for the ally's first loss of hp, then checks that both squad units kept
        // theirs.
        Emulator.waitFor(() -> hp(ally) < 100, 20000);
        assertEquals(headHp, hp(head));
        assertEquals(secondHp, hp(second));
        // Up to 30 s for the ally to die, after which it must have left liveAllies.
        Emulator.waitFor(() -> hp(ally) <= 0, 30000);
        assertFalse("a dead ally leaves the list", ((Vector<?>) Emulator.get("Sprite", "liveAllies")).contains(ally));
    }
}
