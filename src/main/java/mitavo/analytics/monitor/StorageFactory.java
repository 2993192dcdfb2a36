/*
 * Converts the monitor's policy, statistics metadata and sessions into UTF-8 XML documents built
 * in memory, and parses them back. The bytes go to the IStorage under a descriptor made from the
 * product id and a StorageDataType. When sessions are saved, the serializer is run at coarser
 * storage levels until the document fits the policy's size limit. Loading fills one MonitorPolicy
 * from the stored policy document and then from the statistics document, and only then reads the
 * sessions.
 */
package mitavo.analytics.monitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Saves the policy, the statistics metadata and the sessions as XML documents through the
 * storage, and loads them back.
 */
class StorageFactory implements IStorageFactory {
	/**
	 * Tried in turn when saving sessions; the first that fits MaxStorageSizeInKB is kept.
	 */
	private static final ModelXmlSerializer.StorageLevel[] s_storageLevels = {
			ModelXmlSerializer.StorageLevel.All,
			ModelXmlSerializer.StorageLevel.CurrentSession,
			ModelXmlSerializer.StorageLevel.OnlyMonitorSettings };

	private final ILogAnalyticsMonitor m_log;
	private final UUID m_productId;
	private final IStorage m_storage;

	StorageFactory(ILogAnalyticsMonitor log, UUID productId, IStorage storage) {
		m_log = Guard.isNotNull(log, "log");
		m_productId = Guard.isNotNull(productId, "productId");
		m_storage = Guard.isNotNull(storage, "storage");
	}

	@Override
	public void SaveSessions(Statistics statistics, MonitorPolicy policy) throws Exception {
		// 1024L makes the product a long, so large limits cannot overflow int; for example, 64 KB
		// gives 65,536 bytes.
		long maxBytes = 1024L * policy.SettingsRestrictions.MaxStorageSizeInKB.Value();
		for (ModelXmlSerializer.StorageLevel level : s_storageLevels) {
			// Each level starts a new stream, so the size check measures only that level's
			// document.
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			XmlWriter writer = StartDocument(stream);
			ModelXmlSerializer.Serialize(writer, statistics, Timing.Now(), Timing.Uptime(),
					ModelXmlSerializer.SerializationTarget.Storage, policy, level);
			// close writes the document end and flushes it, so the size checked next counts the
			// whole document.
			writer.close();
			// For example, under a 65,536-byte limit, an All document of 80,000 bytes is dropped
			// and CurrentSession is tried next.
			if (stream.size() <= maxBytes) {
				m_storage.Save(GetDescriptor(StorageDataType.SessionData), stream.toByteArray());
				return;
			}
		}
		// Reached only when even the OnlyMonitorSettings document is over the limit; this call
		// then writes nothing to the storage.
		m_log.logError(String.format("Session data does not fit the storage limit of %d KB and is not saved",
				policy.SettingsRestrictions.MaxStorageSizeInKB.Value()));
	}

	@Override
	public void SavePolicy(MonitorPolicy policy) throws Exception {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		XmlWriter writer = StartDocument(stream);
		PolicyXmlSerializer.Serialize(writer, policy, Timing.Now(), Timing.Uptime());
		writer.close();
		m_storage.Save(GetDescriptor(StorageDataType.Policy), stream.toByteArray());
	}

	@Override
	public void SaveStatistics(MonitorPolicy policy) throws Exception {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		XmlWriter writer = StartDocument(stream);
		PolicyXmlSerializer.SerializeStatistics(writer, policy);
		writer.close();
		m_storage.Save(GetDescriptor(StorageDataType.Statistics), stream.toByteArray());
	}

	/**
	 * Reads the stored policy and statistics metadata into the policy, and returns the stored
	 * sessions, or null when there are none. Session data of this storage comes first; without it,
	 * the data that an earlier run left behind is read.
	 */
	@Override
	public Statistics LoadFromStorage(MonitorPolicy policy) throws InternalMonitorException {
		try {
			byte[] data = m_storage.Load(GetDescriptor(StorageDataType.Policy));
			if (data != null) {
				// The policy passed in is filled in place, and the statistics document read next
				// is applied to the same object.
				PolicyXmlSerializer.Deserialize(CreateReader(data), policy, Timing.Now(), Timing.Uptime());
			}
			data = m_storage.Load(GetDescriptor(StorageDataType.Statistics));
			if (data != null) {
				PolicyXmlSerializer.DeserializeStatistics(CreateReader(data), policy);
			}
			data = m_storage.Load(GetDescriptor(StorageDataType.SessionData));
			if (data == null) {
				// Data of this product left by an earlier run is read only when no session data is
				// stored under this descriptor.
				data = m_storage.ReadAbandonedSessionData(m_productId);
			}
			if (data == null) {
				return null;
			}
			return ModelXmlSerializer.Deserialize(CreateReader(data), Timing.Now(), Timing.Uptime());
		} catch (Exception ex) {
			// Any failure, including a stored document that is not valid XML, comes out as one
			// InternalMonitorException that keeps the cause.
			throw new InternalMonitorException("Failed to load the monitor data from storage: " + ex.getMessage(), ex);
		}
	}

	@Override
	public void Dispose() {
		// A storage that does not implement IDisposable is left as it is.
		if (m_storage instanceof IDisposable) {
			((IDisposable) m_storage).Dispose();
		}
	}

	private StorageDataDescriptor GetDescriptor(StorageDataType type) {
		// Every document of this instance is keyed by the same product id, so only the data type
		// tells them apart.
		return new StorageDataDescriptor(m_productId.toString(), type);
	}

	private static XmlWriter StartDocument(ByteArrayOutputStream stream) throws IOException {
		XmlWriter writer = XmlUtil.CreateXmlWriter(stream);
		writer.writeStartDocument();
		return writer;
	}

	private static XmlReader CreateReader(byte[] data) throws Exception {
		// The whole document is parsed here, so malformed data fails at once rather than on a
		// later query.
		return new XmlReader(new ByteArrayInputStream(data));
	}
}
