/*
 * Try-parse helpers that report success as a boolean and pass the value back through a one-element
 * array, writing 0 or null on any failure instead of throwing.
 */
package mitavo.analytics.monitor;

import java.util.UUID;

class Parser {
	static boolean tryParseInt(String toParse, int[] result) {
		
		if (StringUtil.IsNullOrEmpty(toParse)) {
			result[0] = 0;
			return false;
		}
		
		// only plain digit strings are accepted
		if (!isNumeric(toParse)) {
			result[0] = 0;
			return false;
		}
		
		try {
		
			// Digits-only input can still overflow: "99999999999" passes isNumeric, but parseInt
			// throws, so the result is 0 and false.
			result[0] = Integer.parseInt(toParse);
			return true;
		}
		catch (Exception e) {
			result[0] = 0;
			return false;
		}		
	}
	
	static boolean tryParseLong(String toParse, long[] result) {
		
		if (StringUtil.IsNullOrEmpty(toParse)) {
			result[0] = 0;
			return false;
		}
		
		// only plain digit strings are accepted
		if (!isNumeric(toParse)) {
			result[0] = 0;
			return false;
		}
		
		try {
		
			result[0] = Long.parseLong(toParse);
			return true;
		}
		catch (Exception e) {
			result[0] = 0;
			return false;
		}		
	}
	
	static boolean tryParseUUID(String toParse, UUID[] result) {
		if (StringUtil.IsNullOrEmpty(toParse))
        {
            result[0] = null;
            return false;
        }
        try
        {
            result[0] = UUID.fromString(toParse);
            return true;
        }
        catch (Exception e)
        {
            result[0] = null;
            return false;
        }		
	}

	/**
	 * Returns version 0.0.0 instead of failing when the string is empty or the Version constructor
	 * rejects it.
	 */
	static Version TryParseVersion(String versionString)
    {
		if (StringUtil.IsNullOrEmpty(versionString))
        {
            return new Version(0,0,0);
        }
        try
        {
            return new Version(versionString);
        }
        catch (Exception e)
        {
            return new Version(0,0,0);
        }
    }
	
	/**
	 * Rejects signs and decimal points, so "-5" fails; an empty string returns true, which is why
	 * the callers check for empty first.
	 */
	static boolean isNumeric (String text) {
	    if (text==null)
	        return false;
	    int length = text.length();
	    for (int i=0; i<length; i++)
	        if (!Character.isDigit(text.charAt(i)))
	            return false;
	    return true;
	}	
}
