package com.peldelio.framework;

/**
 * Keeps one object of the given class somewhere; subclasses say where.
 */
public abstract class ModelsStorage<StorageType> implements LogSource {

	/**
	 * Defaults to the class's simple name, since a subclass constructor may read it at once.
	 */
	protected String storageName;

	public ModelsStorage(Class<StorageType> clazz) {
		this.storageName = clazz.getSimpleName();
	}

	@Override
	public String getLogSourceName() {
		return getClass().getSimpleName();
	}

	public abstract StorageType read() throws Exception;

	public abstract void write(StorageType object) throws Exception;
}
