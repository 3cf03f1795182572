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
        SaveData save = canvas.profile;
        save.musicOn = false;
        save.soundOn = true;
        save.tutorialDone = true;
        save.progress = 0;
        save.teamName = "\u52c7\u8005\u961f";
        save.turnCount = 7;
        save.chapter = 2;
        save.sceneId = 2;
        save.sceneIndex = 3;
        save.teamSize = 3;
        save.funds = 0x12345678;
        save.slot = 2;
        for (int i = 0; i < 3; i++) {
            save.maxHp[i] = 10 + i;
            save.hp[i] = 20 + i;
            save.attack[i] = 30 + i;
            save.defense[i] = 40 + i;
            save.unitSpeed[i] = 50 + i;
            save.unitLuck[i] = -60 - i;
        }
        save.score = 3;
        save.lastScreen = 9;
        save.rank = 4;
        save.playTime = 5;
        save.coins = 6;
        save.wins = 7;
        save.flags = 8;
        save.unitCount = 5;
        save.battleCount = 6;
        save.save();

        SaveData read = new SaveData(canvas);
        assertFalse(read.musicOn);
        assertTrue(read.soundOn);
        assertTrue(read.tutorialDone);
        assertEquals(0, read.progress);
        assertEquals("\u52c7\u8005\u961f", read.teamName);
        assertEquals(7, read.turnCount);
        assertEquals(2, read.chapter);
        assertEquals(2, read.sceneId);
        assertEquals(3, read.sceneIndex);
        assertEquals(3, read.teamSize);
        assertEquals(0x12345678, read.funds);
        assertEquals(2, read.slot);
        for (int i = 0; i < 3; i++) {
            assertEquals(10 + i, read.maxHp[i]);
            assertEquals(20 + i, read.hp[i]);
            assertEquals(30 + i, read.attack[i]);
            assertEquals(40 + i, read.defense[i]);
            assertEquals(50 + i, read.unitSpeed[i]);
            assertEquals(-60 - i, read.unitLuck[i]);
        }
        assertEquals(3, read.score);
        assertEquals("always 1 after a load", 1, read.lastScreen);
        assertEquals(4, read.rank);
        assertEquals(5, read.playTime);
        assertEquals(6, read.coins);
        assertEquals(7, read.wins);
        assertEquals(8, read.flags);
    }

    @Test
    public void damagedRecordDeletesTheStoreAndDefaultsAreUsed() throws Exception {
        canvas.profile.tutorialDone = true;
        canvas.profile.teamName = "old";
        canvas.profile.save();
        RecordStore store = RecordStore.openRecordStore("MET_NURT_RMS", false);
        store.setRecord(1, new byte[]{1, 1, 1, 0, 0, 0, 0, -1, -1, -1, -1}, 0, 11);
        store.closeRecordStore();

        new SaveData(canvas);
        assertNull("the store is deleted", RecordStore.listRecordStores());
        SaveData next = new SaveData(canvas);
        assertFalse(next.tutorialDone);
        assertEquals("", next.teamName);
        assertEquals(1, next.chapter);
        assertEquals(60, next.maxHp[0]);
        assertEquals(100, next.funds);
    }
}
