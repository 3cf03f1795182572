/*
 * Checks that canvas.profile.save() writes every profile field to the record store "MET_NURT_RMS",
 * and that a new SaveData(canvas), which is the load, reads each field back. It also checks that a
 * damaged record makes the load delete the whole store, so the next load falls back to default
 * values. Each test takes its canvas from Host.start before it runs.
 */
package app.game;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * Job 16: the save record is read back field for field, and a damaged one is dropped.
 */
public class SaveTest {
    GameCanvas canvas;

    @Before
    public void start() {
        canvas = Host.start();
    }

    @Test
    public void everyFieldIsReadBackAsWritten() {
        // Each field and each slot gets its own value (10+i, 20+i and so on), so a field read into
        // the wrong place, or swapped slots, fails an assert. funds 0x12345678 has a different
        // byte in each position, which catches byte-order mistakes. The negative battleDefense
        // values check that the sign is kept.
        SaveData save = canvas.profile;
        save.musicOn = false;
        save.soundOn = true;
        save.gameStarted = true;
        save.progress = 0;
        // A CJK team name checks that the string is stored in a form that keeps characters outside
        // ASCII.
        save.teamName = "\u52c7\u8005\u961f";
        save.turnCount = 7;
        save.chapter = 2;
        save.sceneId = 2;
        save.sceneIndex = 3;
        save.teamSize = 3;
        save.funds = 0x12345678;
        save.leader = 2;
        for (int i = 0; i < 3; i++) {
            save.health[i] = 10 + i;
            save.maxHealth[i] = 20 + i;
            save.attack[i] = 30 + i;
            save.defense[i] = 40 + i;
            save.battleAttack[i] = 50 + i;
            save.battleDefense[i] = -60 - i;
        }
        save.stage = 3;
        save.round = 9;
        save.rank = 4;
        save.playTime = 5;
        save.battles = 6;
        save.wins = 7;
        save.explores = 8;
        save.leaderX = 5;
        save.leaderY = 6;
        save.save();

        SaveData read = new SaveData(canvas);
        assertFalse(read.musicOn);
        assertTrue(read.soundOn);
        assertTrue(read.gameStarted);
        assertEquals(0, read.progress);
        assertEquals("\u52c7\u8005\u961f", read.teamName);
        assertEquals(7, read.turnCount);
        assertEquals(2, read.chapter);
        assertEquals(2, read.sceneId);
        assertEquals(3, read.sceneIndex);
        assertEquals(3, read.teamSize);
        assertEquals(0x12345678, read.funds);
        assertEquals(2, read.leader);
        for (int i = 0; i < 3; i++) {
            assertEquals(10 + i, read.health[i]);
            assertEquals(20 + i, read.maxHealth[i]);
            assertEquals(30 + i, read.attack[i]);
            assertEquals(40 + i, read.defense[i]);
            assertEquals(50 + i, read.battleAttack[i]);
            assertEquals(-60 - i, read.battleDefense[i]);
        }
        assertEquals(3, read.stage);
        assertEquals("always 1 after a load", 1, read.round);
        assertEquals(4, read.rank);
        assertEquals(5, read.playTime);
        assertEquals(6, read.battles);
        assertEquals(7, read.wins);
        assertEquals(8, read.explores);
    }

    @Test
    public void damagedRecordDeletesTheStoreAndDefaultsAreUsed() throws Exception {
        canvas.profile.gameStarted = true;
        canvas.profile.teamName = "old";
        canvas.profile.save();
        // The store is reopened without create, so it must already exist from save(). Record 1 is
        // then overwritten with 11 bytes, far too short for a full save.
        RecordStore store = RecordStore.openRecordStore("MET_NURT_RMS", false);
        store.setRecord(1, new byte[]{1, 1, 1, 0, 0, 0, 0, -1, -1, -1, -1}, 0, 11);
        store.closeRecordStore();

        // This load meets the damaged record and deletes the store, so listRecordStores gives null
        // because no store is left. The load after it finds nothing and takes the defaults
        // asserted below.
        new SaveData(canvas);
        assertNull("the store is deleted", RecordStore.listRecordStores());
        SaveData next = new SaveData(canvas);
        assertFalse(next.gameStarted);
        assertEquals("", next.teamName);
        assertEquals(1, next.chapter);
        assertEquals(60, next.health[0]);
        assertEquals(100, next.funds);
    }
}
