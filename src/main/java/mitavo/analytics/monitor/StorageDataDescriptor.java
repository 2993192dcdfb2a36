package mitavo.analytics.monitor;

/**
 * Identifies a storage location by product id and data type.
 */
public class StorageDataDescriptor {
	private final String m_productId;
	private final StorageDataType m_type;

	public StorageDataDescriptor(String productId, StorageDataType type) {
		m_productId = productId;
		m_type = type;
	}

	/**
	 *Product ID for this analytics monitor instance
	 */
	public String getProductId() {
		return m_productId;
	}

	/**
	 * The type of data stored in a storage location
	 */
	public StorageDataType getDataType() {
		return m_type;
	}

	@Override
	public String toString() {
		// For example, "DataType=Policy - " followed by the product id.
		return String.format("DataType=%s - %s", getDataType().name(), getProductId());
	}

}
