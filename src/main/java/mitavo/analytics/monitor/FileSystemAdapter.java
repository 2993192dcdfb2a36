package mitavo.analytics.monitor;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

class FileSystemAdapter {
	private final File m_storageFolder;

	FileSystemAdapter(String path) throws IOException {
		// With an empty subPath the folder is the path itself.
		this(path, "");
	}

	/**
	 * Uses (and creates if missing) the folder subPath inside path.
	 * @param path folder path
	 * @param subPath subfolder path
	 * @throws IOException if the path exists but is not a directory
	 */
	FileSystemAdapter(String path, String subPath) throws IOException {
		m_storageFolder = new File(path, subPath);
		if (m_storageFolder.exists() && !m_storageFolder.isDirectory()) {
			throw new IOException(String.format("The path %s does not specify a directory", m_storageFolder)); //$NON-NLS-1$
		}
		// Creates any missing parent folders too.
		if (!m_storageFolder.exists()) m_storageFolder.mkdirs();
	}	
	
	IStorageFileReader TryOpenFileReader(String fileName) {
		return StorageFileReader.CreateReader(GetFullPath(fileName));
	}

	IStorageFileWriter TryOpenFileWriter(String fileName) {
		return StorageFileWriter.CreateWriter(GetFullPath(fileName));
	}

	/**
	 * Names match case-sensitively. listFiles returns null if the folder cannot be listed.
	 */
	File[] GetFiles(final String start, final String end) {
		return m_storageFolder.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				//dir == m_storageFolder
				return filename.startsWith(start) && filename.endsWith(end);
			}
		});
	}

	void DeleteFile(String filename) {
		File path = GetFullPath(filename);
		// Deleting a missing file does nothing.
		if (path.exists()) path.delete();
	}

	boolean FileExists(String fileName) {
		File path = GetFullPath(fileName);
		return path.exists();
	}
	
	private File GetFullPath(String fileName) {
		return new File(m_storageFolder, fileName);
	}
}
