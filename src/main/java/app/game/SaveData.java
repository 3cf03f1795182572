/*
 * Holds the player profile in memory and stores it as a single record in the RMS store
 * "MET_NURT_RMS". load() and save() both work through one byte buffer and a cursor, and they share
 * a fixed field order: booleans take one byte, ints take four bytes low-byte-first, and strings
 * are a length int followed by UTF-8 bytes. The constructor sets defaults and then loads. If
 * loading throws, the store is deleted and the defaults are restored. When the store cannot be
 * opened or read, openStore() resets the defaults and writes a fresh record, so the next load
 * finds one.
 */
package app.game;

import javax.microedition.rms.RecordStore;

public final class SaveData {
    /**
     * The store is held open only within openStore() and writeStore(), and it is cleared to null
     * after closing.
     */
    private RecordStore store;

    int progress;
    String teamName;
    int chapter;
    int turnCount;
    int sceneId;
    byte leader;
    int funds;
    int sceneIndex;
    byte teamSize;
    int rank;
    int leaderX;
    int explores;
    int stage;
    int battles;

    /**
     * Each array is indexed by classId 0 to 2.
     */
    int[] health;
    int[] maxHealth;
    int[] attack;
    int[] defense;
    int[] battleAttack;
    int[] battleDefense;

    boolean gameStarted;
    boolean musicOn = true;
    boolean soundOn = false;
    int round;
    int leaderY;
    int playTime;
    int wins;

    /**
     * Starts at 4096 bytes; after a successful load it is replaced by the stored record, so its
     * length matches that record. writeStore() saves the whole array, including any bytes beyond
     * the cursor.
     */
    private byte[] buffer;
    private int cursor = 0;

    public SaveData(GameCanvas game) {
        this.teamName = "";
        this.funds = 100;
        this.leader = 1;
        this.health = new int[3];
        this.maxHealth = new int[3];
        this.attack = new int[3];
        this.defense = new int[3];
        this.battleAttack = new int[3];
        this.battleDefense = new int[3];
        this.stage = 0;
        this.round = 1;
        this.rank = 0;
        this.playTime = 0;
        this.battles = 0;
        this.wins = 0;
        this.explores = 0;
        // The buffer must exist before load(), because the failure path in openStore() saves into
        // it.
        this.buffer = new byte[4096];

        try {
            this.load();
        } catch (Exception e) {
            this.deleteStore();
            this.resetDefaults();
        }
    }

    public static void deleteStore() {
        try {
            RecordStore.deleteRecordStore("MET_NURT_RMS");
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("RMS deleted successfully!");
    }

    /**
     * Any byte other than 1 reads as false.
     */
    private boolean readBoolean() {
        return this.readByte() == 1;
    }

    private byte readByte() {
        return this.buffer[this.cursor++];
    }

    /**
     * Fields must be read in exactly the order save() writes them; changing one method requires
     * the same change in the other. For example, the three booleans fill bytes 0 to 2, progress
     * fills bytes 3 to 6, and the team name's length starts at byte 7.
     */
    public final void load() {
        if (this.openStore()) {
            this.musicOn = this.readBoolean();
            this.soundOn = this.readBoolean();
            this.gameStarted = this.readBoolean();
            this.progress = this.readInt();
            this.teamName = this.readString();
            this.turnCount = this.readInt();
            this.chapter = this.readInt();
            this.sceneId = this.readInt();
            this.sceneIndex = this.readInt();
            this.teamSize = this.readByte();
            this.funds = this.readInt();
            this.leader = this.readByte();

            // Each class takes six ints, which is 24 bytes, or 72 bytes for all three.
            for (int i = 0; i < 3; i++) {
                this.health[i] = this.readInt();
                this.maxHealth[i] = this.readInt();
                this.attack[i] = this.readInt();
                this.defense[i] = this.readInt();
                this.battleAttack[i] = this.readInt();
                this.battleDefense[i] = this.readInt();
            }

            this.stage = this.readInt();
            this.round = this.readInt();
            this.rank = this.readInt();
            this.playTime = this.readInt();
            this.battles = this.readInt();
            this.wins = this.readInt();
            this.explores = this.readInt();
        }
        // round is forced to 1 after every load, whatever was stored.
        this.round = 1;
    }

    /**
     * Operands are evaluated left to right, so the first byte read becomes the lowest. The masks
     * remove the sign extension of negative bytes. For example, the bytes 0x2C, 0x01, 0, 0 give
     * 300.
     */
    private int readInt() {
        return this.readByte() & 255 | this.readByte() << 8 & 65280 | this.readByte() << 16 & 16711680 | this.readByte() << 24 & -16777216;
    }

    /**
     * Opens the store without creating it, copies record 1 into the buffer and rewinds the cursor.
     * Any failure, including a missing store, resets the defaults, writes them, and returns false
     * so that load() skips reading.
     */
    private boolean openStore() {
        try {
            this.store = RecordStore.openRecordStore("MET_NURT_RMS", false);
            this.buffer = this.store.getRecord(1);
            this.store.closeRecordStore();
            this.store = null;
            this.cursor = 0;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // A store that opened but could not be read is closed, so that save can delete it.
            if (this.store != null) {
                try {
                    this.store.closeRecordStore();
                } catch (Exception ignored) {
                }
                this.store = null;
            }
            this.resetDefaults();
            this.save();
            // save() leaves the cursor at the end of the data, so it is rewound here.
            this.cursor = 0;
            return false;
        }
    }

    /**
     * A stored length of 0 gives an empty string.
     */
    private String readString() {
        byte[] data = new byte[this.readInt()];
        for (int i = 0; i < data.length; i++) {
            data[i] = this.readByte();
        }
        try {
            return new String(data, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Leaves musicOn and soundOn as they are; every other stored field is reset.
     */
    public final void resetDefaults() {
        this.gameStarted = false;
        this.progress = 1;
        this.teamName = "";
        this.turnCount = 0;
        this.chapter = 1;
        this.sceneId = 1;
        this.sceneIndex = 1;
        this.teamSize = 3;
        this.funds = 100;
        this.leader = 1;

        // 初始属性
        this.health[0] = this.maxHealth[0] = 60;
        this.attack[0] = this.defense[0] = 10;
        this.battleAttack[0] = 35;
        this.battleDefense[0] = 40;

        this.health[1] = this.maxHealth[1] = 50;
        this.attack[1] = this.defense[1] = 20;
        this.battleAttack[1] = 25;
        this.battleDefense[1] = 35;

        this.health[2] = this.maxHealth[2] = 35;
        this.attack[2] = this.defense[2] = 30;
        this.battleAttack[2] = 30;
        this.battleDefense[2] = 35;

        this.stage = 0;
        this.round = 1;
        this.rank = 0;
        this.playTime = 0;
        this.battles = 0;
        this.wins = 0;
        this.explores = 0;
    }

    private void writeBoolean(boolean value) {
        this.writeByte((byte) (value ? 1 : 0));
    }

    /**
     * There is no bounds check; writing past the end of the buffer throws
     * ArrayIndexOutOfBoundsException.
     */
    private void writeByte(byte data) {
        this.buffer[this.cursor] = data;
        this.cursor++;
    }

    /**
     * Rewinds the cursor and writes every field in the order load() reads them, then replaces the
     * stored record.
     */
    public final void save() {
        this.cursor = 0;
        this.writeBoolean(this.musicOn);
        this.writeBoolean(this.soundOn);
        this.writeBoolean(this.gameStarted);
        this.writeInt(this.progress);
        this.writeString(this.teamName);
        this.writeInt(this.turnCount);
        this.writeInt(this.chapter);
        this.writeInt(this.sceneId);
        this.writeInt(this.sceneIndex);
        this.writeByte(this.teamSize);
        this.writeInt(this.funds);
        this.writeByte(this.leader);

        for (int i = 0; i < 3; i++) {
            this.writeInt(this.health[i]);
            this.writeInt(this.maxHealth[i]);
            this.writeInt(this.attack[i]);
            this.writeInt(this.defense[i]);
            this.writeInt(this.battleAttack[i]);
            this.writeInt(this.battleDefense[i]);
        }

        this.writeInt(this.stage);
        this.writeInt(this.round);
        this.writeInt(this.rank);
        this.writeInt(this.playTime);
        this.writeInt(this.battles);
        this.writeInt(this.wins);
        this.writeInt(this.explores);
        this.writeStore();
    }

    /**
     * Writes the bytes low first. For example, 300 gives 0x2C, 0x01, 0, 0. The last shift
     * sign-extends, but the byte cast keeps only the low 8 bits.
     */
    private void writeInt(int value) {
        this.writeByte((byte) (value & 255));
        this.writeByte((byte) ((value & 65280) >> 8));
        this.writeByte((byte) ((value & 16711680) >> 16));
        this.writeByte((byte) ((value & -16777216) >> 24));
    }

    /**
     * Deleting and recreating the store makes the new record the first in a fresh store, which
     * gets record ID 1, the ID that openStore() reads. A failed delete, such as when no store
     * exists yet, is only logged.
     */
    private void writeStore() {
        try {
            RecordStore.deleteRecordStore("MET_NURT_RMS");
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("DELETE2: ").append(e).toString());
        }

        try {
            this.store = RecordStore.openRecordStore("MET_NURT_RMS", true);
            this.store.addRecord(this.buffer, 0, this.buffer.length);
            this.store.closeRecordStore();
            this.store = null;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("SAVE: ").append(e).toString());
        }
    }

    /**
     * The length prefix counts UTF-8 bytes, not characters. For example, "AB" writes 2, 0, 0, 0,
     * 65, 66.
     */
    private void writeString(String str) {
        byte[] data = null;
        try {
            data = str.getBytes("UTF-8");
        } catch (Exception e) {
        }

        this.writeInt(data.length);
        for (int i = 0; i < data.length; i++) {
            this.writeByte(data[i]);
        }
    }
}
