package mitavo.analytics.monitor;

/**
 * Represents the latitude and longitude coordinates of a location.
 */
public class LocationCoordinates
{
	LocationCoordinates(){
	}

	LocationCoordinates(double latitude, double longitude){
		m_latitude = latitude;
		m_longitude = longitude;
	}


	private double m_latitude;
	private double m_longitude;
	
	
	/**
	 * Gets or sets the latitude of this instance.
	 * @return the latitude for this instance
	 */
	public void setLatitude(double latitude){
		m_latitude = latitude;
	}
	public double getLatitude(){
		return m_latitude;
	}

	/**
	 * Gets or sets the longitude of this instance.
	 * @return the longitude for this instance
	 */
	public void setLongitude(double longitude){
		m_longitude = longitude;
	}
	public double getLongitude(){
		return m_longitude;
	}
	
	/**
	 * Returns true if both the latitude and longitude are 0 - because this is the default value.
	 * @return True if this instance is a zero coordinate.
	 */
	boolean IsEmpty() {
		// (0, 0) counts as empty, so a real location at exactly latitude 0, longitude 0 is treated
		// as unset.
		return m_longitude == 0.0 && m_latitude == 0.0;
	}

	/**
	 * Returns true if this coordinate is valid.
	 * m_latitude for this instance is between -90 and 90, and m_longitude for this instance is between -180 and 180.
	 */
	boolean IsValid() {
		// Bounds are inclusive. NaN fails every comparison, so it is never valid.
		return m_latitude >= -90 && m_latitude <= 90
			&& m_longitude >= -180 && m_longitude <= 180;
	}

	LocationCoordinates Copy(){
		return new LocationCoordinates(this.m_latitude, this.m_longitude);
	}

	@Override
	public String toString(){
		// Two decimals with grouping separators in the default locale, e.g. "Lat: 55.68, Long:
		// 12.57".
		return String.format("Lat: %1$,.2f, Long: %2$,.2f", m_latitude, m_longitude);
	}
}
