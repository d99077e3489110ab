package temp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;

/**
 * The player's settings and progress, kept in one record of a RecordStore and read at start.
 */
public final class Preferences {
	private static final String STORE = "McVenture";

	public boolean musicOn = false;
	/** A story game can be continued. */
	public boolean inProgress = false;
	/** Story level to continue. */
	public int level = 1;
	/** Levels unlocked for level select. */
	public int unlockedLevels = 1;
	/** Best time of each level in ms, and whether one is set. */
	public long[] bestTimes = new long[7];
	public boolean[] bestTimeSet = new boolean[7];
	public boolean timedMode = false;
	public boolean exitedGame = false;
	public boolean hasContinue = false;
	/** Set when nothing was saved yet: the language screen is shown once. */
	public boolean firstRun = false;

	public Preferences() {
		try {
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			if (store.getNumRecords() == 0) {
				firstRun = true;
			} else {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				musicOn = in.readBoolean();
				inProgress = in.readBoolean();
				level = in.readInt();
				unlockedLevels = in.readInt();
				for (int i = 0; i < 7; i++) {
					bestTimes[i] = in.readLong();
					bestTimeSet[i] = in.readBoolean();
				}
				timedMode = in.readBoolean();
				exitedGame = in.readBoolean();
				hasContinue = in.readBoolean();
				SharedState.language = in.readInt();
			}
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println("Preferences not read: " + e);
			firstRun = true;
		}
	}

	public void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeBoolean(musicOn);
			out.writeBoolean(inProgress);
			out.writeInt(level);
			out.writeInt(unlockedLevels);
			for (int i = 0; i < 7; i++) {
				out.writeLong(bestTimes[i]);
				out.writeBoolean(bestTimeSet[i]);
			}
			out.writeBoolean(timedMode);
			out.writeBoolean(exitedGame);
			out.writeBoolean(hasContinue);
			out.writeInt(SharedState.language);
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println("Preferences not saved: " + e);
		}
	}
}
