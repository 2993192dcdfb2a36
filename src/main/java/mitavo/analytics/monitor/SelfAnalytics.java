package mitavo.analytics.monitor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Tracks internal problems of the monitor itself, keyed by the position where they occurred. **/
class SelfAnalytics
{
    ///////////////////////////////////////////////////////////////////////////
    // STATIC FIELDS
    private static int s_MaxInfoLength = 200;
    
    ///////////////////////////////////////////////////////////////////////////
    // INSTANCE FIELDS

    // The lock for thread safety
    private Object m_lock = new Object();

    /**
     * One entry per position; tracking the same position again only raises its Count.
     */
    private Map<String, SelfAnalyticsException> m_exceptions = new HashMap<String, SelfAnalyticsException>();

    ///////////////////////////////////////////////////////////////////////////
    // METHODS
    
    /**
     * Has the SelfAnalytics any data to log to the client
     * @return true if the SelfAnalytics should be logged once
     */
    boolean HasData()
    {
        synchronized (m_lock)
        {
            return m_exceptions.size() > 0;
        }
    }

    /**
     * Create a snapshot copy of the content
     * @return A deep copy of the SelfAnalytics instance
     */
    SelfAnalytics Copy()
    {
        // Entries are cloned so later Count increments on this instance do not change the
        // snapshot.
        SelfAnalytics copy = new SelfAnalytics();

        synchronized (m_lock)
        {
            for (String position : m_exceptions.keySet())
            {
                SelfAnalyticsException exception = m_exceptions.get(position);
                SelfAnalyticsException clone = new SelfAnalyticsException();

                clone.Count = exception.Count;
                clone.Info = exception.Info;

                copy.m_exceptions.put(position, clone);
            }
        }

        return copy;
    }

    /**
     * Removed already copied data from this instance.
     * @param existingCopy The snapshot copy.
     */
    void SubtractCopy(SelfAnalytics existingCopy)
    {
        // A null or empty snapshot leaves this instance unchanged.
        if (null == existingCopy || !existingCopy.HasData())
        {
            return;
        }

        synchronized (m_lock)
        {
            // Remove the entries contained in the snapshot copy; entries added since then are kept
            Iterator<String> enumerator = existingCopy.m_exceptions.keySet().iterator();
            while (enumerator.hasNext())
            {
                // The whole key is removed, so occurrences counted on it after the snapshot was
                // taken are dropped with it.
                m_exceptions.remove(enumerator.next());
            }
        }
    }

    /**
     * Save to XML
     * @param xml The toplevel xml writer context
     */
    public void SaveToXml(XmlWriter xml)
    {
        synchronized (m_lock)
        {
            // Locks are reentrant, so calling HasData while holding m_lock does not block. With no
            // entries nothing is written, not even the Internal element.
            if (!HasData())
                return;

            boolean internalNotOpened = true;

            try
            {
                XmlUtil.WriteStartElement(xml, "Internal", "none", null);
                // Set only after the start element was written, so the finally block closes only
                // an element that was actually opened.
                internalNotOpened = false;
                
                for (String position : m_exceptions.keySet())
                {
                    // A failing entry is skipped on its own; the remaining entries are still
                    // written.
                    try
                    {
                        SelfAnalyticsException exception = m_exceptions.get(position);
                        // A count of 1 is left out; LoadFromXml reads a missing count back as 1.
                        XmlUtil.WriteFullElement(xml, "Exception", "id", position, 
                            "count", exception.Count > 1 ? Integer.toString(exception.Count) : null, 
                            "info", exception.Info);
                    }
                    catch (Exception ignored)
                    {
                        // Continue with next exception and ignore problem
                    }
                }

            }
            catch (Exception e)
            {
                // Ignore exception
            }
            finally
            {
                try
                {
                    if (!internalNotOpened)
                    {
                        xml.writeEndElement();
                    }
                }
                catch (Exception ignored)
                {
                    // Ignore it
                }
            }
        }
    }

    /**
     * Load from XML
     * @param xml The reader of the loaded XML
     */
    public void LoadFromXml(XmlReader xml)
    {
        try
        {
            // Loaded entries replace in-memory entries with the same id; other entries are kept.
            NodeList exceptions = xml.GetNodeSet("Internal/Exception");
            if (null != exceptions)
            {
                for (int idx=0; idx < exceptions.getLength(); idx++) 
                {
                    Node node = exceptions.item(idx);
                    if (node.getNodeType() == Node.ELEMENT_NODE) 
                    {
                        try
                        {
                            Element e = (Element) node;
                            if ("Exception".equals(e.getNodeName()))
                            {
                                SelfAnalyticsException exception = new SelfAnalyticsException();

                                String position = e.getAttribute("id");
                                // Elements without an id are skipped.
                                if (!StringUtil.IsNullOrEmpty(position))
                                {
                                    String count = e.getAttribute("count");
                                    // A non-numeric count throws here and ends in the catch below,
                                    // which records a marker entry instead of this one.
                                    exception.Count = StringUtil.IsNullOrEmpty(count) ? 1 : Integer.parseInt(count);
                                    exception.Info = e.getAttribute("info");

                                    m_exceptions.put(position, exception);
                                }
                            }
                        }
                        catch (Exception nodeException)
                        {
                            // Continue with next node
                            try
                            {
                                SelfAnalyticsException marker = new SelfAnalyticsException();
                                marker.Count = 1;

                                // The marker has Count 1 and no info; repeated failures overwrite
                                // it rather than counting up.
                                m_exceptions.put("SelfAnalytics.LoadFromXML", marker); // Should normally not arrive here

                            }
                            catch (Exception ignored)
                            {
                                // Ignore - we just don't log this
                            }
                        }
                    }

                }
            }
        }
        catch (Exception e)
        {
            try
            {
                SelfAnalyticsException marker = new SelfAnalyticsException();
                marker.Count = 1;

                m_exceptions.put("SelfAnalytics.LoadFromXML", marker); // Should normally not arrive here

            }
            catch (Exception ignored)
            {
                // Ignore - we just don't log this
            }
        }
    }

    /**
     * A null throwable is ignored. Each part of the info text is guarded separately, so a failing
     * part leaves a '?' marker instead of losing the whole entry.
     */
    public void TrackException(String pos, Throwable ex)
    {
        if (null == ex)
        {
            return;
        }

        if (ex instanceof ThreadDeath)
        {
            // Don't track ThreadDeath
            return;
        }

        StringBuilder info = new StringBuilder();
  
        // We do this in parts just to be sure that - if there is a problem with the
        // analytics gathering, we do not completely fail but only log what appears to be ok.
        try
        {
            info.append(ex.getClass().getName());
        }
        catch (Exception ignored)
        {
            info.append("?");
        }

        if (!StringUtil.IsNullOrEmpty(ex.getMessage()))
        {
            try
            {
                info.append(":" + ex.getMessage().trim());
            }
            catch (Exception ignored)
            {
                info.append(":?");
            }
        }

        try
        {
            for (StackTraceElement frame : ex.getStackTrace())
            {
                info.append(" at ").append(frame);
            }
        }
        catch (Exception ignored)
        {
            info.append(" at ?");
        }

        TrackExceptionMessage(pos, info.toString());

    }

    /**
     * If recording fails, for example on a null info, the failure is recorded under a fixed key
     * instead, with the original pos as its info.
     */
    public void TrackExceptionMessage(String pos, String info)
    {
        try
        {
            TrackExceptionMessageInternal(pos, info);
        }
        catch (Exception ex)
        {
            TrackExceptionMessageInternalFailed("SelfAnalytics.TrackExceptionMessageInternal", pos);
        }
    }

    /**
     * Info is taken only from the first occurrence at a position; later calls only raise Count.
     */
    void TrackExceptionMessageInternal(String pos, String info)
    {
        synchronized (m_lock)
        {
            if (!m_exceptions.containsKey(pos))
            {
                if (info.length() > s_MaxInfoLength)
                {
                    // Example: a 250-character info becomes its first 200 characters followed by "
                    // [+50]".
                    info = String.format("%s [+%d]", info.substring(0, s_MaxInfoLength), info.length() - s_MaxInfoLength);
                }

                // Line breaks are replaced one for one after cutting, so the length does not
                // change and the text stays on one line.
                info = info.replace("\n", " ").replace("\r", " ");

                // Add a new exception
                m_exceptions.put(pos, new SelfAnalyticsException());
                m_exceptions.get(pos).Info = info;

            }

            // A new entry starts at 0, so its first occurrence yields Count 1.
            m_exceptions.get(pos).Count++;
        }
    }

    /**
     * Any second failure is swallowed so it is not thrown on to the caller.
     */
    void TrackExceptionMessageInternalFailed(String pos, String info)
    {
        try
        {
            TrackExceptionMessageInternal(pos, info);
        }
        catch (Exception ex) 
        {
            // Should normally not happen
            // But ignore this message - we can't do anything
        }
    }

}
