package com.peldelio.framework;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps one object in a file using Java serialization.
 */
public class ModelsStorageObjectStream<StorageType> extends ModelsStorage<StorageType> {

	private final File file;

	public ModelsStorageObjectStream(Class<StorageType> clazz, File file) {
		super(clazz);
		this.file = file;
	}

	/**
	 * The name is resolved inside the app's private files directory.
	 */
	public ModelsStorageObjectStream(Class<StorageType> clazz, String storageName) {
		super(clazz);
		this.storageName = storageName;
		this.file = new File(App.getInstance().getFilesDir(), storageName);
	}

	public ModelsStorageObjectStream(Class<StorageType> clazz) {
		super(clazz);
		// The file is fixed here; later changes to storageName do not move it.
		this.file = new File(App.getInstance().getFilesDir(), storageName);
	}

	@Override
	public StorageType read() throws Exception {
		long timeStamp = Log.startTimerSafe();

		// Exceptions propagate to the caller, after the file is closed, and the cast is unchecked.
		// Timing is logged only on success.
		StorageType result;
		try (FileInputStream in = new FileInputStream(file); ObjectInputStream ois = new ObjectInputStream(in)) {
			result = (StorageType) ois.readObject();
		}

		Log.stopTimerSafe(timeStamp, this, "read", storageName);

		return result;
	}

	@Override
	public void write(StorageType object) throws Exception {
		long timeStamp = Log.startTimerSafe();
		
		// FileOutputStream truncates, so each write replaces the whole file. The file is closed
		// also when the write fails.
		try (FileOutputStream out = new FileOutputStream(file); ObjectOutputStream oos = new ObjectOutputStream(out)) {
			oos.writeObject(object);
		}

		Log.stopTimerSafe(timeStamp, this, "write", storageName);
	}
}
