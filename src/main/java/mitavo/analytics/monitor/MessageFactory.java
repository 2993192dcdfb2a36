/*
 * Builds the XML byte payload sent to the monitor web service from collected statistics.
 * BuildStatisticsMessage opens a Monitor element with WriteStart, serializes the statistics,
 * closes it with WriteEnd and checks the byte count against the policy's payload limit. If the
 * payload is too large, it trims the statistics further and tries again. WriteStart also fills a
 * MessageContent with the header values it writes, and may add OS details through WriteOSInfo,
 * which formats coordinates with FormatDoubles. The only shared static state is the number
 * formatter, which is created on first use.
 */
package mitavo.analytics.monitor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Used to create messages to the monitor webservice
 */
class MessageFactory implements IMessageFactory {

        /**
         * Protocol version written as the Monitor element's ver attribute and copied into
         * MessageContent.ProtocolVersion; getMessageFactoryVersion returns the same value.
         */
        static final int MessageFactoryVersion = 4;
        
        /**
         * Sent as the build attribute and also parsed by Version into MessageContent.Build.
         */
        private static final String MonitorBuild = "3.2.61";

        private final UUID m_productId;
        /**
         * Trimming steps ordered from least to most data removed; BuildStatisticsMessage walks
         * them by index, so reordering changes which data is dropped first.
         */
        private final ModelXmlSerializer.StorageLevel[] m_storageLevels;
        private final ILogAnalyticsMonitor m_log;
        private final OSInfoObject m_osInfo;
        /**
         * Created on the first FormatDoubles call and reused for every later call.
         */
        private static DecimalFormat s_numberFormatter; 
        
        /**
         * productId is stored without a check, while log and osInfo go through Guard; a null
         * productId would only surface when WriteStart calls toString on it.
         */
        public MessageFactory(UUID productId, ILogAnalyticsMonitor log, OSInfoObject osInfo) {
                m_productId = productId;
                m_log = Guard.isNotNull(log, "log");
                m_osInfo = Guard.isNotNull(osInfo, "osInfo");
                // Four levels, so BuildStatisticsMessage makes at most four serialization
                // attempts.
                m_storageLevels = new ModelXmlSerializer.StorageLevel[4];
                m_storageLevels[0] = ModelXmlSerializer.StorageLevel.All;
                m_storageLevels[1] = ModelXmlSerializer.StorageLevel.CurrentSession;
                m_storageLevels[2] = ModelXmlSerializer.StorageLevel.CurrentSessionDivided;
                m_storageLevels[3] = ModelXmlSerializer.StorageLevel.CurrentSessionEmpty;
        }

        @Override
        public int getMessageFactoryVersion() {
                return MessageFactoryVersion;
        }
        
        @Override
        public MessagePayload BuildStatisticsMessage(MessageContext ctx) {
                TimeSpan uptime = Timing.Uptime();
                Calendar nowUTC = Timing.Now();
                StatisticsData statisticsData = ctx.Statistics;
                MonitorPolicy policy = ctx.Policy;
                int payloadSize = 0;
                // The limit is in kilobytes but is compared against bytes, e.g. 64 allows up to
                // 65536 bytes.
                int maxDataPayloadSizeKB = policy.SettingsRestrictions.MaxDataPayloadSizeKB.Value();
                // payloadSize keeps the size of the last attempt for the log message below.
                try {
                        // Try progressively smaller storage levels until the payload fits
                        for (int level = 0; level < this.m_storageLevels.length; level++) {
                                ModelXmlSerializer.StorageLevel storageLevel = this.m_storageLevels[level];
                                // Trimming changes the caller's statistics in place and is not
                                // undone, so levels accumulate: on the third attempt only the
                                // current session remains and its lists get halved. The data stays
                                // trimmed after this method returns.
                                MessageFactory.TrimStatistics(statisticsData.Statistics, storageLevel);
                                ByteArrayOutputStream payload = new ByteArrayOutputStream();
                                try {
                                        // A fresh content record, stream and writer per attempt,
                                        // so a rejected attempt leaves nothing in the returned
                                        // payload.
                                        MessageContent messageContent = new MessageContent();
                                        XmlWriter writer = XmlUtil.CreateXmlWriter(payload);
                                        MessageFactory.WriteStart(writer, 
                                                        this.m_productId,
                                                        policy,
                                                        this.m_osInfo,
                                                        statisticsData.IsForceSync,
                                                        messageContent);

                                        // Serialization always receives StorageLevel.All; the size
                                        // reduction between attempts comes only from
                                        // TrimStatistics above.
                                        ModelXmlSerializer.Serialize(writer, 
                                                        statisticsData.Statistics,
                                                        nowUTC,
                                                        uptime,
                                                        ModelXmlSerializer.SerializationTarget.Server,
                                                        policy,
                                                        ModelXmlSerializer.StorageLevel.All);

                                        MessageFactory.WriteEnd(writer);
                                        writer.close();
                                        byte[] bytes = payload.toByteArray();
                                        payloadSize = bytes.length;
                                        // A payload exactly at the limit is accepted; only a
                                        // strictly larger one moves on to the next level.
                                        if (bytes.length > 1024 * maxDataPayloadSizeKB) {
                                                continue;
                                        } else {
                                                return new MessagePayload(bytes, messageContent);
                                        }
                                } finally {
                                        payload.close();
                                }
                        }
                        // Reached only after all four levels produced oversized payloads;
                        // payloadSize then holds the size of the most trimmed attempt.
                        this.m_log.logMessage(
                                        String.format("Unable to serialize message within payload size constraints (%d > %d). Unable to send data at this time",
                                                        payloadSize, 
                                                        ( maxDataPayloadSizeKB  * 1024) ));

                } catch (Throwable ex) {
                        // Throwable is caught, so even errors end in a log line and a null result
                        // rather than propagating to the caller.
                        this.m_log.logError("Failed to construct message for statistical information: " + ex.getMessage());
                }

                return null;
        }

        /**
         * Removes extra information due to message size.
         */
        private static void TrimStatistics(Statistics statistics,  ModelXmlSerializer.StorageLevel storageLevel) {
                if (storageLevel == ModelXmlSerializer.StorageLevel.All) {
                        return;
                } else if (storageLevel == ModelXmlSerializer.StorageLevel.CurrentSession) {
                        // Sessions are collected first and removed afterwards, so the list is not
                        // modified while the for-each loop iterates it.
                        List<Session> toBeRemoved = new ArrayList<Session>();
                        for (Session s : statistics.Sessions) {
                                // Reference comparison: a session equal in content but not the
                                // same object as CurrentSession is removed too.
                                if (s != statistics.CurrentSession) {
                                        toBeRemoved.add(s);
                                }
                        }

                        statistics.Sessions.removeAll(toBeRemoved);
                } else if (storageLevel == ModelXmlSerializer.StorageLevel.CurrentSessionDivided) {
                        if (statistics.CurrentSession != null) {
                                MessageFactory.RemoveHalf(statistics.CurrentSession.Exceptions);
                                MessageFactory.RemoveHalf(statistics.CurrentSession.FeatureValues);
                        }
                } else if (storageLevel == ModelXmlSerializer.StorageLevel.CurrentSessionEmpty) {
                        if (statistics.CurrentSession != null) {
                                statistics.CurrentSession.Exceptions.clear();
                                statistics.CurrentSession.FeatureValues.clear();
                                statistics.CurrentSession.Features.clear();
                        }
                }
        }
        
        /**
         * Drops elements from the end until floor(size/2) remain, keeping the front half. For
         * example, 5 items keep the first 2, 1 item keeps none, and an empty list is left as it
         * is.
         */
        static <T> void RemoveHalf(List<T> collection) {
                 
                int halfIndex = collection.size() / 2;
                // halfIndex is fixed before the loop and acts as the target size while elements
                // come off the tail.
                while (halfIndex < collection.size() && collection.size() > 0) {
                        collection.remove(collection.size() - 1);
                }
        }

        /**
         * Opens the Monitor root element and leaves it open for the statistics, so WriteEnd must
         * follow. Each header value written is also copied into messageContent, so the payload
         * carries the same values the XML states.
         */
        static void WriteStart(XmlWriter writer, UUID productId, MonitorPolicy policy, OSInfoObject osInfo, boolean forced, MessageContent messageContent ) throws Throwable {
                writer.writeStartDocument();
                // One timestamp feeds both the localTime and utcTime attributes.
                long timeNow = Timing.Now().getTimeInMillis();
                String monitorType = "java";
                
                // utcTime subtracts the default zone's offset at that instant from the same
                // milliseconds before tick conversion. For example, with a +2 h offset it is
                // 7,200,000 ms lower than localTime. forced and mode receive null when not set.
                XmlUtil.WriteStartElement(writer, "Monitor", 
                                                                "type", monitorType, 
                                                                "ver", Integer.toString(MessageFactory.MessageFactoryVersion), 
                                                                "localTime", Long.toString( TimeConverter.millisecondsToTimeTicks( timeNow ) ),
                                                                "utcTime", Long.toString( TimeConverter.millisecondsToTimeTicks( timeNow - TimeZone.getDefault().getOffset(timeNow) ) ),
                                                                "build", MonitorBuild,  
                                                                "forced", forced ? "1" : null, 
                                                                "mode", policy.RuntimeStatus.TestMode ? "test" : null);
                messageContent.ProtocolVersion = MessageFactory.MessageFactoryVersion;
                messageContent.MonitorType = monitorType;
                messageContent.Build = new Version(MonitorBuild);
                messageContent.IsTestMode = policy.RuntimeStatus.TestMode;
                
                // A null cookie becomes an empty string, so messageContent.Cookie is never null
                // and the Cookie element is skipped in that case.
                messageContent.Cookie = policy.Info.Cookie == null ? "" : policy.Info.Cookie;
                 
                if (!StringUtil.IsNullOrEmpty(messageContent.Cookie)) {
                        XmlUtil.WriteFullElement(writer, "Cookie", messageContent.Cookie ); 
                }

                XmlUtil.WriteFullElement(writer, "Product", "id", productId.toString(), "ver", policy.RuntimeStatus.CurrentApplicationVersion.toString(), "setId", Integer.toString(policy.SettingsRestrictions.SettingsVersion), "resId", Integer.toString(policy.DataTypeRestrictions.RestrictionVersion)); 
                messageContent.ProductID = productId;
                messageContent.ApplicationVersion = policy.RuntimeStatus.CurrentApplicationVersion.toString();
                messageContent.MonitorSettingsID = policy.SettingsRestrictions.SettingsVersion;
                messageContent.RestrictionID = policy.DataTypeRestrictions.RestrictionVersion;
                
                // OS details are added only while the policy reports they have not been sent; this
                // method does not set HasSentOSInfo itself.
                if (osInfo != null && !policy.RuntimeStatus.HasSentOSInfo) {
                        MessageFactory.WriteOSInfo(writer, policy, osInfo);
                }
        }

        /**
         * Closes only the Monitor element opened in WriteStart; it does not end the document or
         * close the writer.
         */
        private static void WriteEnd(XmlWriter writer) throws IOException {
                writer.writeEndElement();
        }

        /**
         * Writes an OSInfo element with a nested Java element, then closes OSInfo, leaving the
         * writer back inside Monitor. Numeric fields that are zero are passed as null.
         */
        private static void WriteOSInfo(XmlWriter writer, MonitorPolicy policy, OSInfoObject osInfoObject) throws Throwable {
                String locale;
                // For example, Language en with Country US gives en-US, and a null or empty
                // country gives just en. The same string feeds both lcUI and lc.
                if (StringUtil.IsNullOrEmpty(osInfoObject.Country)) {
                        locale = osInfoObject.Language;
                } else {
                        locale = osInfoObject.Language + "-" + osInfoObject.Country;
                }

                String lat = null;
                String lon = null;
                
                // Coordinates stay null without a non-empty location, and FormatDoubles can still
                // return null for one axis alone.
                if (policy.RuntimeStatus.Location != null && !policy.RuntimeStatus.Location.IsEmpty()) {
                        lat = MessageFactory.FormatDoubles(policy.RuntimeStatus.Location.getLatitude());
                        lon = MessageFactory.FormatDoubles(policy.RuntimeStatus.Location.getLongitude());
                }

                // screenRes needs both dimensions, e.g. 1920 and 1080 give 1920x1080, while a zero
                // in either gives null.
                XmlUtil.WriteStartElement(writer, "OSInfo", 
                                "arch", osInfoObject.Architecture, 
                                "numOfProc", osInfoObject.NumberOfProcessors == 0 ? null : Integer.toString( osInfoObject.NumberOfProcessors ), 
                                "lcUI", locale,
                                "lc", locale, 
                                "totMem", osInfoObject.TotalMemory == 0 ? null : Long.toString( osInfoObject.TotalMemory ), 
                                "screenRes", osInfoObject.ScreenResWidth == 0 || osInfoObject.ScreenResHeight == 0 ? null : osInfoObject.ScreenResWidth + "x" + osInfoObject.ScreenResHeight, 
                                "dpi", osInfoObject.DPI == 0 ? null : Integer.toString( osInfoObject.DPI ), 
                                "numScreens", osInfoObject.NumberOfScreens == 0 ? null : Integer.toString( osInfoObject.NumberOfScreens ),
                                "lat", lat,
                                "long", lon);
                XmlUtil.WriteFullElement(writer, "Java", 
                                "osVer", osInfoObject.OSVersion, 
                                "platform", osInfoObject.Platform, 
                                "jVer", osInfoObject.JavaVersion, 
                                "jVend", osInfoObject.JavaVendor, 
                                "jVmVer", osInfoObject.JVMVersion, 
                                "jVmVend", osInfoObject.JVMVendor, 
                                "kVer", osInfoObject.KernelVersion, 
                                "model", osInfoObject.Model, 
                                "manufacturer", osInfoObject.Manufacturer);
                writer.writeEndElement();
        }

        /**
         * Formats a coordinate with '.' as the decimal separator whatever the default locale, and
         * without grouping, so 1234.5 is never written as 1.234,5. NaN, infinities and exactly
         * zero all yield null, so a zero latitude or longitude is not written as a number.
         */
        private static String FormatDoubles(double value) {
                // Built once from the default locale at first use; only the decimal separator is
                // overridden, and later locale changes are not picked up.
                if( s_numberFormatter == null){
                        DecimalFormatSymbols symbols = new DecimalFormatSymbols( Locale.getDefault() );
                        symbols.setDecimalSeparator('.');
                        s_numberFormatter = new DecimalFormat();
                        s_numberFormatter.setGroupingUsed(false);
                        s_numberFormatter.setDecimalFormatSymbols(symbols);
                }
                
                if (!Double.isInfinite(value) && !Double.isNaN(value) && Double.compare(value, Double.NEGATIVE_INFINITY) != 0
                                && Double.compare(value, Double.POSITIVE_INFINITY) != 0
                                && value != 0) {
                        return s_numberFormatter.format(value);
                }
                return null;
        }
}
