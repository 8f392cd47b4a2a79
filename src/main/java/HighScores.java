/*
 * Keeps a five-entry score table in memory and mirrors it in a single record of a record store.
 * The constructor reads that record as five pairs of a UTF name and an int score, and any failure
 * leaves the empty defaults. add shifts the lower entries down to make room for a new score. save
 * then writes all five pairs back, adding the record on the first save and replacing record 1
 * after that.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The five best scores, best first, kept in a record store so that they last from one start to
 * the next.
 */
class HighScores {
    private static final String storeName = "highscores";
    String[] names = {"", "", "", "", ""};
    int[] scores = new int[5];

    HighScores() {
        try {
            // With false, openRecordStore throws when the store has never been created, which
            // lands in the catch and keeps the defaults.
            RecordStore store = RecordStore.openRecordStore(storeName, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            for (int i = 0; i < names.length; i++) {
                names[i] = in.readUTF();
                scores[i] = in.readInt();
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // no table saved yet
        }
    }

    /**
     * The score must be strictly greater than the fifth one, so a tie with the last entry does not
     * get in; against an all-zero table any positive score qualifies.
     */
    public boolean qualifies(int score) {
        return score > scores[scores.length - 1];
    }

    /**
     * Inserts the entry in order, drops the last one and saves the table.
     */
    public void add(int score, String name) {
        if (!qualifies(score)) {
            return;
        }
        // Walks up from the last slot, moving each smaller entry down one. Example: with 50, 40,
        // 30, 20, 10, adding 35 moves 20 into slot 4 and 30 into slot 3, stops at 40 and writes 35
        // into slot 2. The old 10 is lost in the first move.
        int i = scores.length - 1;
        for (; i > 0 && score > scores[i - 1]; i--) {
            scores[i] = scores[i - 1];
            names[i] = names[i - 1];
        }
        scores[i] = score;
        names[i] = name;
        save();
    }

    private void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < names.length; i++) {
                out.writeUTF(names[i]);
                out.writeInt(scores[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            // RMS numbers the first record added to a store 1, which is the id the constructor
            // reads and setRecord replaces.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
