/*
 * Converts a MonitorPolicy to and from XML: Serialize writes a Policy root holding Info, Data
 * (with up to five blocking-restriction children), Transmission and Settings, and Deserialize
 * reads the same elements back through XmlReader.GetNode path lookups. Blocking times are kept in
 * the policy as application-uptime offsets but stored in XML as absolute UTC milliseconds, so both
 * directions take the current UTC calendar and uptime to convert between them. Reading goes
 * through FromAttribute, which skips absent or empty attributes, so the target policy keeps its
 * existing values for them. SerializeStatistics and DeserializeStatistics handle a separate Stats
 * element with the session start count and restriction version.
 */
package mitavo.analytics.monitor;

import java.net.URI;
import java.util.Calendar;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helper class for serializing/deserializing the MonitorPolicy from/to xml.
 *
 */
class PolicyXmlSerializer {
    /**
     * Serializes the statistics section in the policy to a xml writer.
     *
     * @param writer The xml writer.
     * @param policy The policy where the statistics should be read from.
     * @throws java.lang.Exception
     */
    static void SerializeStatistics(final XmlWriter writer, final MonitorPolicy policy) throws Exception {
        // Both values are written as decimal strings; the restriction version written here as
        // resId is also written by Serialize as the version attribute of Data.
        XmlUtil.WriteStartElement(writer, "Stats", // +
                "startCount", Integer.toString(policy.RuntimeStatus.SessionStartCount), // +
                "resId", Integer.toString(policy.DataTypeRestrictions.RestrictionVersion));
        // Pairs with the WriteStartElement above. Every start written in this class is matched by
        // one writeEndElement call.
        writer.writeEndElement();
    }

    /**
     * Deserializes the statistics section in the policy data from a xml reader to a policy object.
     *
     * @param reader The xml reader to read the data from.
     * @param policy Where the deserialized data will be stored.
     * @throws java.lang.Exception
     */
    static void DeserializeStatistics(final XmlReader reader, final MonitorPolicy policy) throws Exception {
        // The // path matches a Stats element anywhere in the document; when none is found the
        // policy is left unchanged.
        Node node = reader.GetNode("//Stats");
        if (node != null) {
            FromAttribute(node, "startCount", new StringHandler() {
                public void Handle(String startCountString) throws Exception {
                    // Integer.parseInt throws NumberFormatException for a non-numeric value, and
                    // Handle's throws clause lets it leave DeserializeStatistics, in which case
                    // resId below is never read.
                    policy.RuntimeStatus.SessionStartCount = Integer.parseInt(startCountString);
                }
            });
            FromAttribute(node, "resId", new StringHandler() {
                public void Handle(String resIDString) throws Exception {
                    policy.DataTypeRestrictions.RestrictionVersion = Integer.parseInt(resIDString);
                }
            });
        }
    }

    /**
     * Writes the entire policy to a xml writer.
     *
     * @param writer The xml writer.
     * @param policy The policy to serialize.
     * @param utcCalendar UTC date/time value used when the policy was configured.
     * @param upTime The application uptime used when policy was configured.
     * @throws java.lang.Exception
     */
    static void Serialize(final XmlWriter writer, final MonitorPolicy policy, final Calendar utcCalendar,
                          final TimeSpan upTime) throws Exception {
        // Policy is the root and is closed by the last writeEndElement in this method. Its children
        // are written in the order Info, Data, Transmission, Settings.
        XmlUtil.WriteStartElement(writer, "Policy");
        // A null AlternativeUri and a null or empty Cookie are both handed to
        // XmlUtil.WriteStartElement as null attribute values, while LocalIdentifier is passed as
        // it is.
        XmlUtil.WriteStartElement(writer, "Info", // +
                "alturi", policy.Info.AlternativeUri == null ? null : policy.Info.AlternativeUri.toString(), // +
                "cookie", StringUtil.IsNullOrEmpty(policy.Info.Cookie) ? null : policy.Info.Cookie, // +
                "localid", policy.Info.LocalIdentifier);
        // Info is closed straight away, so it has no children and Data becomes its sibling under
        // Policy.
        writer.writeEndElement();

        // The Data element stays open until the writeEndElement below, so the five restriction
        // elements become its children. Deserialize reads them as //Data/Sessions and so on.
        XmlUtil.WriteStartElement(writer, "Data", "version", Integer.toString(policy.DataTypeRestrictions.RestrictionVersion));
        // Each restriction writes its element only while it is blocking at upTime, so Data can be
        // written with no children at all.
        WriteBlockingRestriction(writer, "Sessions", utcCalendar, upTime, policy.DataTypeRestrictions.Sessions);
        WriteBlockingRestriction(writer, "Exceptions", utcCalendar, upTime, policy.DataTypeRestrictions.Exceptions);
        WriteBlockingRestriction(writer, "FeatureUsages", utcCalendar, upTime, policy.DataTypeRestrictions.FeatureUsages);
        WriteBlockingRestriction(writer, "FeatureValues", utcCalendar, upTime, policy.DataTypeRestrictions.FeatureValues);
        WriteBlockingRestriction(writer, "FeatureTiming", utcCalendar, upTime, policy.DataTypeRestrictions.FeatureTiming);
        writer.writeEndElement();

        // Transmission is written after Data is closed, which makes it a direct child of Policy.
        WriteBlockingRestriction(writer, "Transmission", utcCalendar, upTime, policy.TransmissionBlocking);

        SettingsRestrictions sr = policy.SettingsRestrictions;
        // The version attribute is always written, while each limit below appears only when it
        // differs from its default, so a policy with all defaults gets a Settings element carrying
        // only version.
        XmlUtil.WriteStartElement(writer, "Settings", "version", Integer.toString(sr.SettingsVersion));
        WriteSettingsChangeInt(writer, "maxStackTrace", sr.MaxExceptionStackTrace);
        WriteSettingsChangeInt(writer, "maxExceptionExtraInfo", sr.MaxExceptionExtraInfo);
        WriteSettingsChangeInt(writer, "maxExceptionMessage", sr.MaxExceptionMessage);
        WriteSettingsChangeInt(writer, "maxNestedExceptions", sr.MaxNestedExceptions);
        WriteSettingsChangeInt(writer, "maxFeatureIdSize", sr.MaxFeatureIdSize);
        WriteSettingsChangeInt(writer, "maxSessions", sr.MaxSessions);
        WriteSettingsChangeInt(writer, "maxSessionExceptions", sr.MaxSessionExceptions);
        WriteSettingsChangeInt(writer, "maxSessionFeatureValues", sr.MaxSessionFeatureValues);
        WriteSettingsChangeInt(writer, "maxInstallationPropertyKeySize", sr.MaxInstallationPropertyKeySize);
        WriteSettingsChangeInt(writer, "maxInstallationProperties", sr.MaxInstallationProperties);
        WriteSettingsChangeInt(writer, "maxInstallationSettingsHashMapToStore", sr.MaxInstallationSettingsHashMapToStore);
        WriteSettingsChangeInt(writer, "maxStorageSizeInKB", sr.MaxStorageSizeInKB);
        WriteSettingsChangeInt(writer, "maxInstallationIDSize", sr.MaxInstallationIDSize);
        WriteSettingsChangeInt(writer, "maxMessageAttempts", sr.MaxMessageAttempts);
        // The two send intervals are SettingsValue<Long> and use the long variant; every other
        // limit here goes through the int variant.
        WriteSettingsChangeLong(writer, "retrySendInterval", sr.RetrySendInterval);
        WriteSettingsChangeLong(writer, "autoSendInterval", sr.AutoSendInterval);
        WriteSettingsChangeInt(writer, "maxBandwidthUsagePerDayInKB", sr.MaxBandwidthUsagePerDayInKB);
        WriteSettingsChangeInt(writer, "minSecondsBetweenForceSync", sr.MinSecondsBetweenForceSync);
        WriteSettingsChangeInt(writer, "maxDataPayloadSizeKB", sr.MaxDataPayloadSizeKB);
        WriteSettingsChangeInt(writer, "maxFlowNameLength", sr.MaxFlowNameLength);
        WriteSettingsChangeInt(writer, "maxWaypointNameLength", sr.MaxWaypointNameLength);
        WriteSettingsChangeInt(writer, "maxLicenseIDSize", sr.MaxLicenseIDSize);
        WriteSettingsChangeInt(writer, "maxLicenseTypeSize", sr.MaxLicenseTypeSize);
        WriteSettingsChangeInt(writer, "maxNumberOfLicenseInfos", sr.MaxNumberOfLicenseInfos);
        WriteSettingsChangeInt(writer, "maxFlowQueueLength", sr.MaxFlowQueueLength);
        WriteSettingsChangeInt(writer, "maxFlowsInSession", sr.MaxFlowsInSession);
        WriteSettingsChangeInt(writer, "maxGoalsInFlow", sr.MaxGoalsInFlow);
        WriteSettingsChangeInt(writer, "maxTransitionsInFlow", sr.MaxTransitionsInFlow);
        writer.writeEndElement();

        // Closes the Policy root opened at the top of the method.
        writer.writeEndElement();
    }

    /**
     * Write the int value if it is set for customized value in settings restrictions
     */
    private static void WriteSettingsChangeInt(XmlWriter writer, String name, SettingsValue<Integer> val) {
        // EqualsDefault decides whether the attribute appears; an omitted attribute is skipped on
        // read, so the reading policy keeps whatever value it already holds for that limit.
        if (!val.EqualsDefault()) {
            writer.writeAttribute(name, Integer.toString(val.Value()));
        }
    }

    /**
     * Write the long value if it is set for customized value in settings restrictions
     */
    private static void WriteSettingsChangeLong(XmlWriter writer, String name, SettingsValue<Long> val) {
        // Same rule as the int variant, formatted with Long.toString.
        if (!val.EqualsDefault()) {
            writer.writeAttribute(name, Long.toString(val.Value()));
        }
    }

    /**
     * @param utcCalendar     Current UTC TimeCalendar value
     * @param upTime          The uptime-value used to the policy was loaded
     * @throws java.lang.Exception
     */
    private static void WriteBlockingRestriction(final XmlWriter writer, final String elementName, final Calendar utcCalendar,
                                                 final TimeSpan upTime, final BlockingRestriction restriction) throws Exception {

        //Only write if blocking
        if (restriction.IsBlocking(upTime)) {
            // Shifts the uptime-based start to absolute UTC milliseconds: with the calendar at
            // 1,000,000 ms, upTime at 10,000 ms and BlockingStart at 15,000 ms, blockstart is
            // 1,000,000 + 15,000 - 10,000 = 1,005,000, five seconds after now.
            long blockingStart = utcCalendar.getTimeInMillis() + restriction.BlockingStart.getMilliSeconds() - upTime.getMilliSeconds();
            // The end uses the same shift, so blockuntil - blockstart always equals BlockingUntil
            // - BlockingStart.
            long blockingUntil = utcCalendar.getTimeInMillis() + restriction.BlockingUntil.getMilliSeconds() - upTime.getMilliSeconds();
            // blocktype is the raw BlockingType int, which ReadBlockingRestriction reads back
            // unchanged.
            XmlUtil.WriteFullElement(writer, elementName, // +
                    "blockstart", Long.toString(blockingStart), // +
                    "blockuntil", Long.toString(blockingUntil), // +
                    "blocktype", Integer.toString(restriction.BlockingType));
        }
    }

    /**
     * Deserializes the policy data from a xml reader to a policy object.
     *
     * @param reader       The xml reader to read the data from.
     * @param policy       Where the deserialized data will be stored.
     * @param utcCalendar  Current UTC DateTime value
     * @param applicationUpTime Current UpTime value
     * @throws java.lang.Exception
     */
    static void Deserialize(XmlReader reader, MonitorPolicy policy, Calendar utcCalendar, TimeSpan applicationUpTime) throws Exception {
        // Fills an existing policy in place: each section is read only when its element is found,
        // and within a section only non-empty attributes overwrite fields, so anything absent
        // keeps the value the policy already had.
        Node node = reader.GetNode("//Info");
        if (node != null) {
            // Held in a final local because the anonymous handlers below write into it.
            final MonitorInfo info = policy.Info;
            FromAttribute(node, "alturi", new StringHandler() {
                public void Handle(String value) throws Exception {
                    // new URI throws URISyntaxException for a malformed value, which escapes
                    // Deserialize after any earlier fields have already been assigned.
                    info.AlternativeUri = new URI(value);
                }
            });
            FromAttribute(node, "cookie", new StringHandler() {
                public void Handle(String value) throws Exception {
                    info.Cookie = value;
                }
            });
            FromAttribute(node, "localid", new StringHandler() {
                public void Handle(String value) throws Exception {
                    info.LocalIdentifier = value;
                }
            });

        }

        // The version attribute here sets the same RestrictionVersion field that
        // DeserializeStatistics sets from resId, so whichever of the two runs last decides the
        // value.
        node = reader.GetNode("//Data");
        if (node != null) {
            DataTypeRestrictions dtr = policy.DataTypeRestrictions;

            // Uses the returning FromAttribute instead of a handler; null means the attribute is
            // absent or empty, and the current version is then kept.
            String version = FromAttribute(node, "version");
            if (version != null) {
                dtr.RestrictionVersion = Integer.parseInt(version);
            }
            // A missing child element is caught by the null check in ReadBlockingRestriction, so a
            // restriction with no element keeps its current values.
            ReadBlockingRestriction(reader.GetNode("//Data/Sessions"), utcCalendar, applicationUpTime, dtr.Sessions);
            ReadBlockingRestriction(reader.GetNode("//Data/Exceptions"), utcCalendar, applicationUpTime, dtr.Exceptions);
            ReadBlockingRestriction(reader.GetNode("//Data/FeatureUsages"), utcCalendar, applicationUpTime, dtr.FeatureUsages);
            ReadBlockingRestriction(reader.GetNode("//Data/FeatureValues"), utcCalendar, applicationUpTime, dtr.FeatureValues);
            ReadBlockingRestriction(reader.GetNode("//Data/FeatureTiming"), utcCalendar, applicationUpTime, dtr.FeatureTiming);
        }

        // Looked up anywhere in the document, which covers the place Serialize writes it, directly
        // under Policy.
        ReadBlockingRestriction(reader.GetNode("//Transmission"), utcCalendar, applicationUpTime, policy.TransmissionBlocking);

        node = reader.GetNode("//Settings");
        if (node != null) {
            final SettingsRestrictions sr = policy.SettingsRestrictions;
            FromAttribute(node, "version", new StringHandler() {
                public void Handle(String value) throws Exception {
                    sr.SettingsVersion = Integer.parseInt(value);
                }
            });

            // Each limit is changed with SetValue only when its attribute is present, mirroring
            // WriteSettingsChangeInt; a malformed number throws NumberFormatException and the
            // settings after it are not read.
            FromAttribute(node, "maxStackTrace", new StringHandler() {
                public void Handle(String value) throws Exception {
                    sr.MaxExceptionStackTrace.SetValue(Integer.parseInt(value));
                }
            });
            FromAttribute(node, "maxExceptionExtraInfo", new StringHandler() {
                public void Handle(String value) throws Exception {
                    sr.MaxExceptionExtraInfo.SetValue(Integer.parseInt(value));
                }
            });

            FromAttribute(node, "maxExceptionMessage", new StringHandler() {
                public void Handle(String value) throws Exception {
                    sr.MaxExceptionMessage.SetValue(Integer.parseInt(value));
                }
            });

            FromAttribute(node, "maxNestedExceptions", new StringHandler() {
                public void Handle(String value) throws Exception {
                    sr.MaxNestedExceptions.SetValue(Integer.parseInt(value));
                }
            });
            FromAttribute(node, "maxFeatureIdSize", new StringHandler() {
                public void Handle(String value) throws Exception {
                    sr.MaxFeatureIdSize.SetValue(Integer.parseInt(value));
                }
            });
            FromAttribute(node, "maxSessions", new StringHandler() {
                public void Handle(String value) throws Exception {
                    sr.MaxSessions.SetValue(Integer.parseInt(value));
                }
            });

            FromAttribute(node, "maxSessionExceptions", new StringHandler() {
                public void Handle(String value) throws Exception {
                    sr.MaxSessionExceptions.SetValue(Integer.parseInt(value));
                }
            });

            FromAttribute(node, "maxSessionFeatureValues", new StringHandler() {
                public void Handle(String value) throws Exception {
                    sr.MaxSessionFeatureValues.SetValue(Integer.parseInt(value));
                }
            });

            FromAttribute(node, "maxInstallationPropertyKeySize", new StringHandler() {
                public void Handle(String value) throws Exception {
                    sr.MaxInstallationPropertyKeySize.SetValue(Integer.parseInt(value));
                }
            });

            FromAttribute(node, "maxInstallationProperties", new StringHandler() {
                public void Handle(String value) throws Exception {
                    sr.MaxInstallationProperties.SetValue(Integer.parseInt(value));
                }
            });

            FromAttribute(node, "maxInstallationSettingsHashMapToStore", new StringHandler() {
                public void Handle(String value) throws Exception {
                    sr.MaxInstallationSettingsHashMapToStore.SetValue(Integer.parseInt(value));
                }
            });
            FromAttribute(node, "maxStorageSizeInKB", new StringHandler() {
                public void Handle(String value) throws Exception {
                    sr.MaxStorageSizeInKB.SetValue(Integer.parseInt(value));
                }
            });

            FromAttribute(node, "maxInstallationIDSize", new StringHandler() {
                public void Handle(String value) throws Exception {
                    sr.MaxInstallationIDSize.SetValue(Integer.parseInt(value));
                }
            });
            FromAttribute(node, "maxMessageAttempts", new StringHandler() {
                public void Handle(String value) throws Exception {
                    sr.MaxMessageAttempts.SetValue(Integer.parseInt(value));
                }
            });
            FromAttribute(node, "retrySendInterval", new StringHandler() {
                public void Handle(String value) throws Exception {
                    // retrySendInterval and autoSendInterval are parsed as long to match
                    // WriteSettingsChangeLong.
                    sr.RetrySendInterval.SetValue(Long.parseLong(value));
                }
            });
            FromAttribute(node, "autoSendInterval", new StringHandler() {
                public void Handle(String value) throws Exception {
                    sr.AutoSendInterval.SetValue(Long.parseLong(value));
                }
            });

            FromAttribute(node, "maxBandwidthUsagePerDayInKB", new StringHandler() {
                public void Handle(String value) throws Exception {
                    sr.MaxBandwidthUsagePerDayInKB.SetValue(Integer.parseInt(value));
                }
            });

            FromAttribute(node, "minSecondsBetweenForceSync", new StringHandler() {
                public void Handle(String value) throws Exception {
                    sr.MinSecondsBetweenForceSync.SetValue(Integer.parseInt(value));
                }
            });

            FromAttribute(node, "maxDataPayloadSizeKB", new StringHandler() {
                public void Handle(String value) throws Exception {
                    sr.MaxDataPayloadSizeKB.SetValue(Integer.parseInt(value));
                }
            });

            FromAttribute(node, "maxFlowNameLength", new StringHandler() {
                public void Handle(String value) throws Exception {
                    sr.MaxFlowNameLength.SetValue(Integer.parseInt(value));
                }
            });

            FromAttribute(node, "maxWaypointNameLength", new StringHandler() {
                public void Handle(String value) throws Exception {
                    sr.MaxWaypointNameLength.SetValue(Integer.parseInt(value));
                }
            });

            FromAttribute(node, "maxLicenseIDSize", new StringHandler() {
                public void Handle(String value) throws Exception {
                    sr.MaxLicenseIDSize.SetValue(Integer.parseInt(value));
                }
            });

            FromAttribute(node, "maxLicenseTypeSize", new StringHandler() {
                public void Handle(String value) throws Exception {
                    sr.MaxLicenseTypeSize.SetValue(Integer.parseInt(value));
                }
            });
            FromAttribute(node, "maxDataPayloadSizeKB", new StringHandler() {
                public void Handle(String value) throws Exception {
                    sr.MaxDataPayloadSizeKB.SetValue(Integer.parseInt(value));
                }
            });

            FromAttribute(node, "maxNumberOfLicenseInfos", new StringHandler() {
                public void Handle(String value) throws Exception {
                    sr.MaxNumberOfLicenseInfos.SetValue(Integer.parseInt(value));
                }
            });

            FromAttribute(node, "maxFlowQueueLength", new StringHandler() {
                public void Handle(String value) throws Exception {
                    sr.MaxFlowQueueLength.SetValue(Integer.parseInt(value));
                }
            });

            FromAttribute(node, "maxFlowsInSession", new StringHandler() {
                public void Handle(String value) throws Exception {
                    sr.MaxFlowsInSession.SetValue(Integer.parseInt(value));
                }
            });

            FromAttribute(node, "maxGoalsInFlow", new StringHandler() {
                public void Handle(String value) throws Exception {
                    sr.MaxGoalsInFlow.SetValue(Integer.parseInt(value));
                }
            });

            FromAttribute(node, "maxTransitionsInFlow", new StringHandler() {
                public void Handle(String value) throws Exception {
                    sr.MaxTransitionsInFlow.SetValue(Integer.parseInt(value));
                }
            });

        }
    }

    /**
     * @param node        Blocking Restriction xml node
     * @param utcCalendar Current UTC DateTime value
     * @param upTime      Application UpTime
     * @throws java.lang.Exception
     */
    private static void ReadBlockingRestriction(Node node, Calendar utcCalendar, TimeSpan upTime, BlockingRestriction restriction) throws Exception {
        //Just return if restriction not exist
        if (node == null) {
            return;
        }
        // Each of these is null when FromAttribute finds the attribute absent or empty.
        String strBlockingStart = FromAttribute(node, "blockstart");
        String strBlockingUntil = FromAttribute(node, "blockuntil");
        String strBlockingType = FromAttribute(node, "blocktype");

        // One-element arrays act as out parameters for Parser.tryParseLong and tryParseInt, which
        // report success through their boolean result.
        long[] utcBlockingStart = new long[1];
        long[] utcBlockingUntil = new long[1];
        int[] blockingType = new int[1];

        // All three attributes must parse. If any fails, the restriction is left untouched, so a
        // partial update never happens.
        if (Parser.tryParseLong(strBlockingStart, utcBlockingStart) //
                && Parser.tryParseLong(strBlockingUntil, utcBlockingUntil) //
                && Parser.tryParseInt(strBlockingType, blockingType)) {
            // Converts the stored absolute times back to uptime offsets as upTime + (absolute -
            // now): continuing the Serialize example, a blockstart of 1,005,000 read while the
            // calendar shows 1,003,000 ms and upTime is 2,000 ms gives 2,000 + 2,000 = 4,000 ms of
            // uptime, still two seconds ahead.
            long utcBlockingStartDate = utcBlockingStart[0];
            long utcBlockingUntilDate = utcBlockingUntil[0];
            //Get current time
            long now = utcCalendar.getTimeInMillis();
            //Convert starttime to upTime value
            TimeSpan blockingStart = utcBlockingStartDate > 0 ? TimeSpan.FromMilliseconds((upTime.getMilliSeconds() + (utcBlockingStartDate - now))) : TimeSpan.Zero;
            // A start of zero or less becomes TimeSpan.Zero, whereas the end becomes Zero only
            // when it is exactly zero, so a negative blockuntil is still converted.
            TimeSpan blockingUntil = utcBlockingUntilDate != 0 ? TimeSpan.FromMilliseconds((upTime.getMilliSeconds() + (utcBlockingUntilDate - now))) : TimeSpan.Zero;
            //Update dates
            restriction.BlockingStart = blockingStart;
            restriction.BlockingUntil = blockingUntil;
            restriction.BlockingType = blockingType[0];
        }

    }

    /**
     * Calls the handler only for a DOM Element whose attribute is non-empty; a null node or a
     * non-Element fails the instanceof test and nothing happens. DOM getAttribute returns an empty
     * string for an absent attribute, so absent and empty are treated alike.
     */
    private static void FromAttribute(Node item, String name, StringHandler handler) throws Exception {
        if (item instanceof Element) {
            String s = ((Element) item).getAttribute(name);
            if ((null != s) && s.length() > 0) {
                handler.Handle(s);
            }
        }
    }

    /**
     * Applies the same checks as the handler variant but returns the value, or null when the node
     * is not an Element or the attribute is absent or empty.
     */
    private static String FromAttribute(Node item, String name) throws Exception {
        if (item instanceof Element) {
            String s = ((Element) item).getAttribute(name);
            if ((null != s) && s.length() > 0) {
                return s;
            }
        }
        return null;
    }

    /**
     * Callback for the handler variant of FromAttribute; its throws Exception clause lets parse
     * and URI errors reach the callers of the Deserialize methods.
     */
    interface StringHandler {
        void Handle(String s) throws Exception;
    }
}
