/*
 * Keeps a fixed default, a current value and an optional explicit value; Reset restores the
 * explicit value when one is marked, otherwise the default.
 */
package mitavo.analytics.monitor;

class SettingsValue<T> 
    {
	    private T m_default;
	    private T m_value;
	    private T m_explicitValue;
	
	    private boolean m_hasExplicitValue;
	    
	    SettingsValue(T defaultValue)
	    {
	        this.m_default = defaultValue;
	        this.m_value = defaultValue;
	        this.m_explicitValue = null;
	    }
	    
	    T Value() 
	    {
	        return m_value;
	    }
	
	    // Compares the current values of two settings values
	    public boolean Equals(SettingsValue<T> other)
	    {
	        if (null == other)
	        {
	            return false;
	        }
	        
	        // Compares current values only; defaults and explicit values are ignored.
	        return this.m_value.equals(other.m_value);

	    }
	
	    /**
	     * Marks val as explicit, so any later Reset returns to it.
	     */
	    void SetExplicitValue(T val)
	    {
	        this.m_hasExplicitValue = true;
	        this.m_explicitValue = val;
	        this.m_value = val;
	    }
	
	    /**
	     * Clears the explicit mark, so the next Reset returns to the default; the stored explicit
	     * value stays but is unused.
	     */
	    void SetValue(T val)
	    {
	        this.m_value = val;
	        this.m_hasExplicitValue = false;
	    }
	
	    void Reset()
	    {
	        if (m_hasExplicitValue)
	        {
	            m_value = m_explicitValue;
	        }
	        else
	        {
	            m_value = m_default;
	        }
	    }
	
	    /**
	     * A new value with the same default, current and explicit values.
	     */
	    SettingsValue<T> Copy()
	    {
	        // Starting from the default gives the copy the same m_default before the other fields
	        // are copied over.
	        SettingsValue<T> copy = new SettingsValue<T>(m_default);
	        copy.m_value = m_value;
	        copy.m_explicitValue = m_explicitValue;
	        copy.m_hasExplicitValue = m_hasExplicitValue;
	        return copy;
	    }

	    boolean EqualsDefault()
	    {
	    	return m_value.equals(m_default);
	    }
	    
	    @Override
	    public String toString()
	    {
	        return m_value.toString();
	    }
	}
