package mitavo.analytics.monitor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads a storage file whole: the first Read gives all its bytes, later ones null.
 */
class StorageFileReader implements IStorageFileReader {
	private final RandomAccessFile m_file;
	private boolean m_hasRead;

	private StorageFileReader(RandomAccessFile file) {
		m_file = file;
	}

	/**
	 * Null when the file cannot be opened.
	 */
	static IStorageFileReader CreateReader(File file) {
		try {
			return new StorageFileReader(new RandomAccessFile(file, "r"));
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public byte[] Read() {
		if (m_hasRead) {
			return null;
		}
		m_hasRead = true;
		try {
			byte[] data = new byte[(int) m_file.length()];
			m_file.readFully(data);
			return data;
		} catch (IOException e) {
			return null;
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
