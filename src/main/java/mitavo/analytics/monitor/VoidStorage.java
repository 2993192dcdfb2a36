package mitavo.analytics.monitor;

import java.util.UUID;

/**
 * A storage that keeps nothing; the fallback when no file storage can be made.
 */
class VoidStorage implements IStorage {
	@Override
	public void Save(StorageDataDescriptor descriptor, byte[] data) {
	}

	@Override
	public byte[] Load(StorageDataDescriptor descriptor) {
		return null;
	}

	@Override
	public byte[] ReadAbandonedSessionData(UUID serviceSessionId) {
		return null;
	}
}
