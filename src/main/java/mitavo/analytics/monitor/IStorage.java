package mitavo.analytics.monitor;

import java.util.UUID;

/**
 * Interface for the Monitor storage class. 
 * 
 * <br>
 * 
 * Implement this interface if you need to change the way the monitor 
 * saves data, e.g., in databases or to a specific directory.
 * 
 */
public interface IStorage {
	/**
	 * Stores the bytes under the descriptor. Load with the same descriptor is expected to return
	 * them.
	 */
	void Save(StorageDataDescriptor descriptor, byte[] data);
	byte[] Load(StorageDataDescriptor descriptor);
	/**
	 * Returns data kept for an abandoned session of the product with this id.
	 */
	byte[] ReadAbandonedSessionData(UUID productId);
}
