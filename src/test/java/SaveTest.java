/*
 * Checks the save that MainCanvas keeps as a single 128-byte record in the RecordStore named
 * GameSave. It covers the defaults and six-digit serial written on first start and kept by
 * initSave, the replacement of a record of the wrong size, little-endian integers, score
 * insertion, the code check and isqrt. startToTitle launches the game first, so the record exists
 * before any test reads it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaveTest {

    @BeforeClass
    public static void startToTitle() {
        GameDriver.title();
    }

    private static byte[] record() throws Exception {
        // false means the store is not created, so it must already exist and hold exactly one
        // record, record 1.
        RecordStore store = RecordStore.openRecordStore("GameSave", false);
        try {
            assertEquals(1, store.getNumRecords());
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void theFirstStartWritesDefaultsAndASerialThatLaterStartsReadBack() throws Exception {
        byte[] saved = record();
        assertEquals(128, saved.length);
        assertEquals(0xa, saved[11]);
        assertEquals(0x32, saved[12]);
        assertEquals(5, saved[14]);
        int serial = MainCanvas.readInt(16);
        assertTrue(String.valueOf(serial), serial >= 100000 && serial <= 999999);

        MainCanvas.writeInt(70, 32);
        MainCanvas.writeInt(123456, 20);
        // initSave reads the existing record back instead of resetting it, so the serial and the
        // two values written above survive.
        MainCanvas.initSave();
        assertEquals(serial, MainCanvas.readInt(16));
        assertEquals(70, MainCanvas.readInt(32));
        assertEquals(123456, MainCanvas.readInt(20));
    }

    @Test
    public void aRecordOfAnotherSizeIsReplacedByDefaults() throws Exception {
        MainCanvas.writeSave(new byte[10]);
        // The 10-byte record is thrown away: a fresh 128-byte record with defaults and a new
        // serial takes its place.
        MainCanvas.initSave();
        assertEquals(128, record().length);
        assertEquals(5, record()[14]);
        assertTrue(MainCanvas.readInt(16) >= 100000);
    }

    @Test
    public void integersAreStoredLittleEndianAndReadBackWithoutSignExtension() throws Exception {
        MainCanvas.writeInt(0x12345678, 60);
        byte[] saved = record();
        // The low byte comes first: 0x12345678 at 60 is stored as 78 56 34 12.
        assertArrayEquals(new byte[] {0x78, 0x56, 0x34, 0x12}, new byte[] {saved[60], saved[61], saved[62], saved[63]});
        MainCanvas.writeInt(0x80ff00fe, 64);
        // With the high bit and 0xff bytes set, a read back unchanged shows that no byte was
        // sign-extended.
        assertEquals(0x80ff00fe, MainCanvas.readInt(64));
    }

    @Test
    public void aScoreReplacesTheFirstLowestSlotOnlyWhenHigher() {
        GameDriver.storeScores(10, 20, 5, 40, 5);
        // With 10, 20, 5, 40, 5 stored, 5 does not beat the lowest 5, so nothing changes and the
        // result is -1. 7 replaces the first 5 at slot 2 (offset 40) and leaves the one at 48, and
        // 7 then also reads at offset 52.
        assertEquals(-1, MainCanvas.insertScore(5));
        assertEquals(5, MainCanvas.readInt(40));
        assertEquals(2, MainCanvas.insertScore(7));
        assertEquals(7, MainCanvas.readInt(40));
        assertEquals(5, MainCanvas.readInt(48));
        assertEquals(7, MainCanvas.readInt(52));
    }

    @Test
    public void theCodeCheckRefusesZeroAndWrongCodes() {
        assertFalse(MainCanvas.checkChecksum(0, 123456));
        assertFalse(MainCanvas.checkChecksum(111111, 0));
        assertFalse(MainCanvas.checkChecksum(111111, 123456));
    }

    @Test
    public void isqrtRoundsDownOverTheSerialRange() {
        // The result is the square root rounded down, such as 3 for 15, and a negative input gives
        // 0.
        assertEquals(0, MainCanvas.isqrt(0));
        assertEquals(3, MainCanvas.isqrt(15));
        assertEquals(4, MainCanvas.isqrt(16));
        assertEquals(999, MainCanvas.isqrt(999999));
        assertEquals(1000, MainCanvas.isqrt(1000000));
        assertEquals(0, MainCanvas.isqrt(-5));
    }
}
