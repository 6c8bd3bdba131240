import javax.microedition.rms.RecordStore;

/**
 * The saved settings: 32 bytes kept as the first record of one record store. Bytes 0 and 1
 * survive a new game; [2] is the career's next track, [26] the difficulty 1..3, [27] the
 * first-run flag, [28] the number of unlocked difficulties and [29..31] the player's name.
 */
public class GameSettings {
	/**
	 * One instance is shared, so edits to data by the menu, the race and the tests all reach the
	 * same bytes until save() writes them.
	 */
	private static GameSettings instance;
	byte[] data;
	int[] defaults;

	GameSettings() {
		defaults = new int[32];
		defaults[26] = 3;
		defaults[28] = 1;
		defaults[29] = defaults[30] = defaults[31] = 'a';
		try {
			RecordStore store = RecordStore.openRecordStore("settings", true);
			// Record IDs in a RecordStore start at 1, so record 1 is the first one ever added.
			if (store.getNumRecords() > 0)
				data = store.getRecord(1);
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A missing store, an empty store or a failed read all fall back to the defaults, which
		// give the name "aaa".
		if (data == null) {
			data = new byte[defaults.length];
			for (int i = 0; i < defaults.length; i++)
				data[i] = (byte) defaults[i];
		}
	}

	static GameSettings getInstance() {
		if (instance == null)
			instance = new GameSettings();
		return instance;
	}

	void save() {
		try {
			RecordStore store = RecordStore.openRecordStore("settings", true);
			// Only an empty store gets addRecord, so the settings always stay record 1.
			if (store.getNumRecords() > 0)
				store.setRecord(1, data, 0, data.length);
			else
				store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
