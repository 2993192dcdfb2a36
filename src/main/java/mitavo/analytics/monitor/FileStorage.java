package mitavo.analytics.monitor;

import java.io.File;
import java.io.IOException;
import java.util.Random;
import java.util.UUID;

/**
 * File based storage of the monitor data.
 */
public class FileStorage implements IStorage, IDisposable {
	private final Object m_lock = new Object();
	private byte[] m_legacyFileBytes = null;
	private boolean m_hasAttemptedToLoadLegacyFile;
	private IStorageFileWriter m_sessionFile; 
	/**
	 * A random id per instance puts it in its own session file name. Session files of other
	 * instances can then be found as abandoned.
	 */
	private final String m_uniqueId = UUID.randomUUID().toString();
	private boolean m_sessionFileFailed;
	private TimeSpan m_uptimeForLastSessionFileFailure;
	private FileSystemAdapter m_filesystemAdapter;

	/**
	 * Create an instance of FileStorage storing its files in the given folder.
	 * @param path folder path
	 * @throws IOException
	 */
	public FileStorage(String path) throws IOException {
		this(new FileSystemAdapter(path));
	}
	
	/**
	 * Create an instance of FileStorage storing its files in the given folder/subfolder.
	 * @param path folder path
	 * @param subPath subfolder path
	 * @throws IOException
	 */
    public FileStorage(String path, String subPath) throws IOException {
		this(new FileSystemAdapter(path, subPath));
	}

    FileStorage(FileSystemAdapter filesystemAdapter) throws IOException {
		m_filesystemAdapter = filesystemAdapter;
    }

	/**
	 * For session data the name is storage_<product>_<type>_<uniqueId>.bin. Other data types omit
	 * the id, so all instances share that file. <type> is the lower-cased dataType.toString().
	 */
	private String GetFileName(String productId, StorageDataType dataType) {
        String dataTypeString = GetTypeName(dataType);
        if (dataType == StorageDataType.SessionData) {
            return String.format("storage_%s_%s_%s.bin", productId, dataTypeString, this.m_uniqueId);
        }
        else {
            return String.format("storage_%s_%s.bin", productId, dataTypeString);
        }
    }
	
	static String GetTypeName(StorageDataType dataType) {
		return dataType.toString().toLowerCase();
	}
	
    /**
     * Gets the first part of the name of the storage file, which depends on the product ID and storage data type
     */
    static String GetStartsWith(String productId, StorageDataType dataType) {
        // The trailing underscore makes the prefix match session file names with any unique id.
        return String.format("storage_%s_%s_", productId, GetTypeName(dataType));
    }
	
	protected String GetLegacyFileName(StorageDataDescriptor descriptor) {
        return String.format("storage_%1$s.bin", descriptor.getProductId());
    }

	@Override
	public void Save(StorageDataDescriptor descriptor, byte[] data) {
        // Null data is ignored and the existing file is left untouched.
        if (data == null){
            return;
        }

        synchronized(m_lock)
        {
            if (descriptor.getDataType() == StorageDataType.SessionData)
                WriteSessionData(descriptor, data);
            else
            	SaveToFile(descriptor, data);
        }

	}

	private void WriteSessionData(StorageDataDescriptor descriptor, byte[] data) {
        //Session data is saved far more often than other data, so the session file
        //is kept open between writes. All file operations are done under the same lock.

		String filePath = GetFileName(descriptor.getProductId(), descriptor.getDataType());
        if (null == m_sessionFile) {
            // After a failure, reopening waits until more than a random 0 to 4 seconds has passed
            // since the failure. A new delay is drawn on every call.
            if (m_sessionFileFailed) {
                // If writing to the session data file failed before, do not try to reopen it
                // until a random delay of a few seconds has passed since the failure.
                TimeSpan now = Timing.Uptime();
                Random random = new Random();

                if (now.Subtract(this.m_uptimeForLastSessionFileFailure).IsLessThanOrEqual(TimeSpan.FromSeconds(random.nextInt(5)))) {
                    // A skipped write is dropped, not queued.
                    return;
                }
            }

            //Create a new session file
            m_sessionFile = m_filesystemAdapter.TryOpenFileWriter(filePath);
        }

        synchronized(m_lock) {
            // On failure the writer is disposed and the failure time recorded, so the next save
            // goes through the delay above.
            if (null == m_sessionFile || !m_sessionFile.Write(data)) {
                if (null != m_sessionFile) {
                    m_sessionFile.Dispose();
                }
                m_sessionFile = null; //So we will try to reopen when accessing the file next time                
                m_sessionFileFailed = true;
                m_uptimeForLastSessionFileFailure = Timing.Uptime();
            } else {
                m_sessionFileFailed = false;
            }
        }
    }

	/**
	 * Other data types open, write and close the file on each save. The writer is disposed even if
	 * Write throws.
	 */
	private void SaveToFile(StorageDataDescriptor descriptor, byte[] data) {
        String filePath = GetFileName(descriptor.getProductId(), descriptor.getDataType());
		synchronized (m_lock) {
			IStorageFileWriter writer = null;
			try {
				writer = m_filesystemAdapter.TryOpenFileWriter(filePath);
				if (null != writer) {
					writer.Write(data);
				}
			} finally {
				if (null != writer) {
					writer.Dispose();
				}
			}
		}
	}
	
	/**
	 * Falls back to the legacy file when this file is missing or cannot be opened.
	 */
	private byte[] LoadFromFile(StorageDataDescriptor descriptor) {
		String filePath = GetFileName(descriptor.getProductId(), descriptor.getDataType());
		byte[] data;
        synchronized (m_lock) {
            data = ReadBinaryFile(filePath);

            if (null == data) {
                data = LoadFromLegacyFile(descriptor);
            }
        }
        return data;
	}

	private byte[] LoadFromFileOtherwiseFromLegacyFile(StorageDataDescriptor descriptor) {
		String filePath = GetFileName(descriptor.getProductId(), descriptor.getDataType());
		// The open session writer is closed before the file is read; the next save reopens it.
		if (m_filesystemAdapter.FileExists(filePath)) {
            synchronized (m_lock) {
                if (null != m_sessionFile) {
                    m_sessionFile.Dispose();
                }

                m_sessionFile = null;
                return LoadFromFile(descriptor);
            }
        } else {
            return LoadFromLegacyFile(descriptor);
        }
	}
	
    /**
     * The legacy name depends only on the product id. After the first attempt the cached bytes
     * (possibly null) are returned on every call, for any descriptor.
     */
    private byte[] LoadFromLegacyFile(StorageDataDescriptor descriptor) {
        //Only try to load the legacy file once; it is deleted after reading
		if (!m_hasAttemptedToLoadLegacyFile) {
            m_hasAttemptedToLoadLegacyFile = true;
			String file = GetLegacyFileName(descriptor);
            if (m_filesystemAdapter.FileExists(file)) {
            	m_legacyFileBytes = ReadBinaryFile(file);
            	m_filesystemAdapter.DeleteFile(file);
            }
        }
		return m_legacyFileBytes;
	}	

	/**
	 * Returns null when the file is missing or cannot be opened.
	 */
	private byte[] ReadBinaryFile(String path) {

        byte[] data = null;
        if (m_filesystemAdapter.FileExists(path)) {
        	IStorageFileReader reader = null; 
        	try {
        		reader = m_filesystemAdapter.TryOpenFileReader(path);
        		if (null != reader) {
        			data = reader.Read();
        		}
        	} finally {
        		if (null != reader) reader.Dispose();
        	}
        }
        return data;
    }
	
	@Override
	public byte[] Load(StorageDataDescriptor descriptor) {
		byte[] data = null;
        synchronized (m_lock) {
            if (descriptor.getDataType() == StorageDataType.SessionData) {
                data = LoadFromFileOtherwiseFromLegacyFile(descriptor);
            } else {

                data = LoadFromFile(descriptor);
            }
        }
        return data;
    }

    /**
     * Reads and deletes a session data file left by another instance, skipping files that cannot be opened
     */
    @Override
    public byte[] ReadAbandonedSessionData(UUID productId) {
        try {
            //Use the session file name template to look for other session data files,
            //skipping the file this instance is writing to

            StorageDataType sessionType = StorageDataType.SessionData;
            // The excluded name also carries this instance's unique id.
            String start = GetStartsWith(productId.toString(), sessionType);
            String end = ".bin";
            
            String currentFile = GetFileName(productId.toString(), sessionType);
        
        	File[] files = m_filesystemAdapter.GetFiles(start, end);
            for (File f : files) {
            	// Names are compared ignoring case.
            	if (!currentFile.equalsIgnoreCase(f.getName())) {
                    try { //(Silently) skip any files which brings trouble
                    	IStorageFileReader reader = null; 
                    	byte[] data;
	                    try {
	                    	reader = m_filesystemAdapter.TryOpenFileReader(f.getName());

	                        //Skip files that cannot be opened
	                        if (null == reader) continue;
	
	                        data = reader.Read();
	                    } finally {
	                    	if (null != reader) {
	                    		reader.Dispose();
	                    	}
	                    }

	                    //The reader is closed before trying to delete the file
	                    m_filesystemAdapter.DeleteFile(f.getName());

	                    // Files that read as null are still deleted and the search goes on. Each
	                    // call returns at most one abandoned file's data.
	                    if (null != data) return data;                        
                	} catch (Exception e) {
                	}                    
                }
            }

            return null;
        } catch (Exception e) {
            //Ignore failures to read the session here...
            return null;
        }
	}

	@Override
	public void Dispose() {
        // A later save reopens the session file.
        if (null != m_sessionFile) {
            synchronized (m_lock) {
                m_sessionFile.Dispose();
                m_sessionFile = null;
            }
        }
	}
}
