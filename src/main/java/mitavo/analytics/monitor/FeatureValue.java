/*
 * Holds one named feature value with a kind code, a long value and a timestamp. Equals compares
 * all four fields, and Copy builds a new instance that shares the same name and TimeSpan
 * references.
 */
package mitavo.analytics.monitor;

class FeatureValue {
    private String m_name;
    private int m_type;
    private long m_value;
    private TimeSpan m_timeStamp;

    /**
     * Kind codes stored in m_type; the constructor accepts any int.
     */
    static final int FEATUREVALUE_VALUE = 0;
    static final int FEATUREVALUE_TIMING = 1;

    
    FeatureValue(String name, int type, long value, TimeSpan timeStamp) {
        m_name = name;
        m_type = type;
        m_value = value;
        m_timeStamp = timeStamp;
    }
    
    boolean Equals(FeatureValue other) {
    	if (null == other) return false;
        return other.getTimeStamp().Equals(this.getTimeStamp()) &&
        		other.getValue() == this.getValue() &&
        		other.getType() == this.getType() &&
        		other.getName().equals(this.getName());
    }

    FeatureValue Copy() {
        return new FeatureValue(this.getName(), this.getType(), this.getValue(), this.getTimeStamp());
    }
    
    String getName() {
		return m_name;
	}
    
	int getType() {
		return m_type;
	}

	long getValue() {
		return m_value;
	}

	TimeSpan getTimeStamp() {
		return m_timeStamp;
	}
}
