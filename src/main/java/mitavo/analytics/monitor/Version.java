package mitavo.analytics.monitor;

import java.io.Serializable;
import java.util.Arrays;

/**
 * An immutable version number of two to four parts, such as "1.2", "3.2.61" or "0.0.0.0".
 */
public class Version implements Serializable {
	private static final long serialVersionUID = -4377193584924760471L;

	private final int[] m_parts;

	public Version(int major, int minor, int build) {
		m_parts = new int[] { major, minor, build };
	}

	public Version(int major, int minor, int build, int revision) {
		m_parts = new int[] { major, minor, build, revision };
	}

	/**
	 * @param version two to four non-negative numbers separated by dots
	 * @throws IllegalArgumentException for anything else
	 */
	public Version(String version) {
		String[] parts = version == null ? new String[0] : version.split("\\.", -1);
		if (parts.length < 2 || parts.length > 4) {
			throw new IllegalArgumentException("Not a version: " + version);
		}
		m_parts = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			m_parts[i] = Integer.parseInt(parts[i]);
			if (m_parts[i] < 0) {
				throw new IllegalArgumentException("Not a version: " + version);
			}
		}
	}

	public boolean Equals(Version other) {
		return other != null && Arrays.equals(m_parts, other.m_parts);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Version && Equals((Version) obj);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(m_parts);
	}

	/**
	 * Joins the parts the version was made with, e.g. "3.2.61".
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int part : m_parts) {
			sb.append(sb.length() == 0 ? "" : ".").append(part);
		}
		return sb.toString();
	}
}
