package mitavo.analytics.monitor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Keeps a storage file open; each Write replaces its whole content.
 */
class StorageFileWriter implements IStorageFileWriter {
	private final RandomAccessFile m_file;

	private StorageFileWriter(RandomAccessFile file) {
		m_file = file;
	}

	/**
	 * Null when the file cannot be opened.
	 */
	static IStorageFileWriter CreateWriter(File file) {
		try {
			return new StorageFileWriter(new RandomAccessFile(file, "rw"));
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public boolean Write(byte[] buffer) {
		try {
			m_file.seek(0);
			m_file.write(buffer);
			m_file.setLength(buffer.length);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void Dispose() {
		try {
			m_file.close();
		} catch (IOException e) {
		}
	}
}
