/*
 * Parses the server's XML reply to a sent message into a SendMessageResult and applies any
 * instructions it carries to the shared MonitorPolicy. ParseResponse checks the Response root, its
 * status and its version. It then handles redirecting, blocking, cookie, data-type restriction and
 * settings change elements in turn, with conversion done by UpdateBlockingRestrictions,
 * FromAttributeInt and FromAttributeTimeSpan. RaiseChangedEvent runs once at the end if any
 * tracked change was made. Any parsing exception becomes a failure result that includes an extract
 * of the payload.
 */
package mitavo.analytics.monitor;

import java.io.ByteArrayInputStream;
import java.net.URI;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Used to parse the xml information which came from the server
 */
class MessageReceiver implements IMessageReceiver {
    private final ILogAnalyticsMonitor m_log;
    /**
     * Value the ver attribute on the response root must match when it parses as a number.
     */
    private final int m_messageFactoryVersion;
    /**
     * Shared policy object; server-sent settings, restrictions, cookie and alternative URI are
     * written straight into it.
     */
    private MonitorPolicy m_policy;
    /**
     * An attribute value equal to this, ignoring case, restores a setting to its default instead
     * of being parsed as a number.
     */
    private static final String RESET_TOKEN = "#reset#";

    MessageReceiver(int messageFactoryVersion, ILogAnalyticsMonitor log, MonitorPolicy policy) {
        this.m_messageFactoryVersion = messageFactoryVersion;
        this.m_log = log;
        this.m_policy = Guard.isNotNull(policy, "policy");
    }

    @Override
    public SendMessageResult ParseResponse(MessageResponse response) {
        // A null response or an empty payload fails at once without touching the policy.
        if (response == null || StringUtil.IsNullOrEmpty(response.ResponsePayload)) {
            SendMessageResult fail = new SendMessageResult();
            fail.Result = SendResult.Failure;
            fail.Message = "Empty response from server";
            fail.ShouldResend = false;
            return fail;
        }

        ByteArrayInputStream inputStream = null;
        try {
            // getBytes uses the platform default charset to turn the payload text back into bytes
            // for the reader.
            inputStream = new ByteArrayInputStream(response.ResponsePayload.getBytes());
            XmlReader reader = new XmlReader(inputStream);
            boolean changes = false;
            boolean shouldResend = false;

            Element root = reader.GetElement("/Response");
            if (root == null) {
                return this.Failure("Missing root node");
            }

            // DOM getAttribute returns an empty string for a missing attribute, so an absent
            // status counts as failure rather than throwing. The message attribute is read only on
            // failure.
            boolean success = root.getAttribute("status").equalsIgnoreCase("success");
            String message = null;
            if (!success) {
                message = root.getAttribute("message");
            }

            String version = root.getAttribute("ver");

            int[] versionNumber = new int[1];
            // A missing or non-numeric ver passes because tryParseInt then fails; only a parsed
            // number different from the expected one is rejected, e.g. ver 3 when 4 is expected.
            if (Parser.tryParseInt(version, versionNumber) && versionNumber[0] != this.m_messageFactoryVersion) {
                return Failure(String.format("Server responded with wrong version: expected %s but got %s", Integer.toString(this.m_messageFactoryVersion), StringUtil.IsNullOrEmpty(version) ? "nothing" : version));
            }

            Element redirecting = reader.GetElement("//Redirecting");
            if (redirecting != null) {
                String alt = redirecting.getAttribute("uri");

                // An empty uri clears any earlier alternative URI, while a malformed one makes the
                // URI constructor throw and ends in the catch below.
                this.m_policy.Info.AlternativeUri = StringUtil.IsNullOrEmpty(alt) ? null : new URI(alt);

                shouldResend = true;
                changes = true;
            }

            Element blockingNode = reader.GetElement("//Blocking");
            // The blocking time converts minutes to seconds from the current uptime, e.g. 30
            // becomes 1800. It does not set changes, so on its own it raises no changed event.
            if (blockingNode != null) {
                String inMinutes = blockingNode.getAttribute("inMinutes");
                if (!StringUtil.IsNullOrEmpty(inMinutes)) {
                    // Convert into TimeSpan
                    int numMinutes = Integer.parseInt(inMinutes);
                    this.m_policy.TransmissionBlocking.SetBlockingTime(
                            Timing.Uptime(),
                            TimeSpan.FromSeconds(numMinutes * 60),
                            BlockingRestriction.BLOCKINGTYPE_OTHER);
                }
            }

            Element cookieNode = reader.GetElement("//Cookie");
            if (cookieNode != null) {
                m_policy.Info.Cookie = cookieNode.getTextContent();
                changes = true;
            }

            Element restriction = reader.GetElement("//Restriction");
            // Restrictions apply only when the id is newer than the stored RestrictionVersion, so
            // a repeated or older response leaves them as they are. All five data types are then
            // reset from this one element.
            if (restriction != null) {
                int newRestrictionId = Integer.parseInt(restriction.getAttribute("id"));

                if (newRestrictionId > this.m_policy.DataTypeRestrictions.RestrictionVersion) {
                    this.m_policy.DataTypeRestrictions.RestrictionVersion = newRestrictionId;
                    changes = true;

                    this.UpdateBlockingRestrictions(restriction, "Session", this.m_policy.DataTypeRestrictions.Sessions);
                    this.UpdateBlockingRestrictions(restriction, "Exception", this.m_policy.DataTypeRestrictions.Exceptions);
                    this.UpdateBlockingRestrictions(restriction, "FeatureTiming", this.m_policy.DataTypeRestrictions.FeatureTiming);
                    this.UpdateBlockingRestrictions(restriction, "FeatureValue", this.m_policy.DataTypeRestrictions.FeatureValues);
                    this.UpdateBlockingRestrictions(restriction, "Feature", this.m_policy.DataTypeRestrictions.FeatureUsages);
                }
            }

            // Elements are handled in document order against a version that rises as they apply.
            // For example, with stored version 5 and ids 6, 8, 7, the first two apply and 7 is
            // skipped as older than 8.
            NodeList change = reader.GetNodeSet("//SettingsChange");
            if (change != null) {
                for (int i = 0; i < change.getLength(); i++) {
                    Element xmlChange = (Element) change.item(i);
                    int changeId = Integer.parseInt(xmlChange.getAttribute("id"));

                    if (changeId > this.m_policy.SettingsRestrictions.SettingsVersion) {
                        // The version advances before name and value are checked, so an element
                        // with an empty or unknown name still uses up its id.
                        this.m_policy.SettingsRestrictions.SettingsVersion = changeId;
                        changes = true;

                        String value = xmlChange.getAttribute("value");
                        String name = xmlChange.getAttribute("name");

                        SettingsRestrictions settings = this.m_policy.SettingsRestrictions;

                        // Names are matched case-sensitively, and an unmatched name changes
                        // nothing. A value that is neither the reset token nor a number throws
                        // NumberFormatException and lands in the catch.
                        if (!StringUtil.IsNullOrEmpty(value) && !StringUtil.IsNullOrEmpty(name)) {
                            if (name.equals("AutoSendInterval")) { MessageReceiver.FromAttributeTimeSpan(value, settings.AutoSendInterval); }
                            if (name.equals("MaxBandwidthUsagePerDayInKB")) { MessageReceiver.FromAttributeInt(value, settings.MaxBandwidthUsagePerDayInKB); }
                            if (name.equals("MaxExceptionExtraInfo")) { MessageReceiver.FromAttributeInt(value, settings.MaxExceptionExtraInfo); }
                            if (name.equals("MaxExceptionMessage")) { MessageReceiver.FromAttributeInt(value, settings.MaxExceptionMessage); }
                            if (name.equals("MaxExceptionStackTrace")) { MessageReceiver.FromAttributeInt(value, settings.MaxExceptionStackTrace); }
                            if (name.equals("MaxNestedExceptions")) { MessageReceiver.FromAttributeInt(value, settings.MaxNestedExceptions); }
                            if (name.equals("MaxFeatureIdSize")) { MessageReceiver.FromAttributeInt(value, settings.MaxFeatureIdSize); }
                            if (name.equals("MaxInstallationProperties")) { MessageReceiver.FromAttributeInt(value, settings.MaxInstallationProperties); }
                            if (name.equals("MaxInstallationPropertyKeySize")) { MessageReceiver.FromAttributeInt(value, settings.MaxInstallationPropertyKeySize); }
                            if (name.equals("MaxInstallationSettingsHashMapToStore")) { MessageReceiver.FromAttributeInt(value, settings.MaxInstallationSettingsHashMapToStore); }
                            if (name.equals("MaxMessageAttempts")) { MessageReceiver.FromAttributeInt(value, settings.MaxMessageAttempts); }
                            if (name.equals("MaxSessionExceptions")) { MessageReceiver.FromAttributeInt(value, settings.MaxSessionExceptions); }
                            if (name.equals("MaxSessionFeatureValues")) { MessageReceiver.FromAttributeInt(value, settings.MaxSessionFeatureValues); }
                            if (name.equals("MaxSessions")) { MessageReceiver.FromAttributeInt(value, settings.MaxSessions); }
                            if (name.equals("MaxStorageSizeInKB")) { MessageReceiver.FromAttributeInt(value, settings.MaxStorageSizeInKB); }
                            if (name.equals("MaxInstallationIDSize")) { MessageReceiver.FromAttributeInt(value, settings.MaxInstallationIDSize); }
                            if (name.equals("RetrySendInterval")) { MessageReceiver.FromAttributeTimeSpan(value, settings.RetrySendInterval); }
                            if (name.equals("MinSecondsBetweenForceSync")) { MessageReceiver.FromAttributeInt(value, settings.MinSecondsBetweenForceSync); }
                            if (name.equals("MaxDataPayloadSizeKB")) { MessageReceiver.FromAttributeInt(value, settings.MaxDataPayloadSizeKB); }
                            if (name.equals("MaxFlowNameLength")) { MessageReceiver.FromAttributeInt(value, settings.MaxFlowNameLength); }
                            if (name.equals("MaxWaypointNameLength")) { MessageReceiver.FromAttributeInt(value, settings.MaxWaypointNameLength); }
                            if (name.equals("MaxLicenseIDSize")) { MessageReceiver.FromAttributeInt(value, settings.MaxLicenseIDSize); }
                            if (name.equals("MaxLicenseTypeSize")) { MessageReceiver.FromAttributeInt(value, settings.MaxLicenseTypeSize); }
                            if (name.equals("MaxNumberOfLicenseInfos")) { MessageReceiver.FromAttributeInt(value, settings.MaxNumberOfLicenseInfos); }
                            if (name.equals("MaxFlowQueueLength")) { MessageReceiver.FromAttributeInt(value, settings.MaxFlowQueueLength); }
                            if (name.equals("MaxFlowsInSession")) { MessageReceiver.FromAttributeInt(value, settings.MaxFlowsInSession); }
                            if (name.equals("MaxGoalsInFlow")) { MessageReceiver.FromAttributeInt(value, settings.MaxGoalsInFlow); }
                            if (name.equals("MaxTransitionsInFlow")) { MessageReceiver.FromAttributeInt(value, settings.MaxTransitionsInFlow); }
                        }

                    }
                }
            }

            // Reached only when parsing completes. If an exception stops it midway, policy fields
            // already written keep their new values, but no changed event is raised.
            if (changes) {
                this.m_policy.RaiseChangedEvent();
            }

            SendMessageResult result = new SendMessageResult();
            result.Message = message;
            result.Result = success ? SendResult.Success : SendResult.Failure;
            result.ShouldResend = shouldResend;

            return result;
        } catch (Exception ex) {

            // The error text reports the payload length and an extract from GetStringExtract with
            // a limit of 100.
            int payloadLength = response != null && response.ResponsePayload != null ? response.ResponsePayload.length() : 0;
            String payloadExtract = StringUtil.GetStringExtract(response != null ? response.ResponsePayload : "", 100);

            this.m_log.logError(String.format("Failed to parse the incoming payload (%d characters, '%s'). Error message is %s", payloadLength, payloadExtract, ex.getMessage()));

            SendMessageResult result = new SendMessageResult();
            result.Result = SendResult.Failure;
            result.Message = String.format("Failed to parse the incoming payload (%d characters, '%s').", payloadLength, payloadExtract);
            result.ShouldResend = false;
            return result;
        } finally {
            // Close errors are swallowed so they cannot replace the result already being returned.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * The setting is cleared first, so a data type absent from the Restriction element loses any
     * earlier block. The attribute named like the type holds minutes, and the one with a Type
     * suffix holds the blocking type. For example, Session=10 and SessionType=2 block sessions for
     * 600 seconds with type 2. Minutes without a Type attribute make parseInt fail on the empty
     * string.
     */
    private void UpdateBlockingRestrictions(Element restriction, String name, BlockingRestriction setting) {
        setting.Clear();
        String minutes = restriction.getAttribute(name);
        if (!StringUtil.IsNullOrEmpty(minutes)) {
            // Convert into TimeSpan
            int blockingTime = Integer.parseInt(minutes);
            setting.SetBlockingTime(
                    Timing.Uptime(),
                    TimeSpan.FromSeconds(blockingTime * 60),
                    Integer.parseInt(restriction.getAttribute(name + "Type")));
        }
    }

    /**
     * Applies either the reset token or a parsed integer; any other text throws, and ParseResponse
     * turns that into a failure.
     */
    private static void FromAttributeInt(String xmlValue, SettingsValue<Integer> settingsValue) {
        if (xmlValue.equalsIgnoreCase(MessageReceiver.RESET_TOKEN)) {
            settingsValue.Reset();
        } 
        else {
                settingsValue.SetValue(Integer.parseInt(xmlValue));
        }
    }

    /**
     * The value is minutes and is stored as milliseconds via TimeSpan, e.g. 15 becomes a
     * 900-second span. The parsed long is narrowed to int before being multiplied by 60.
     */
    private static void FromAttributeTimeSpan(String xmlValue, SettingsValue<Long> settingsValue) {
        if (xmlValue.equalsIgnoreCase(MessageReceiver.RESET_TOKEN)) {
            settingsValue.Reset();
        } else {
            // Convert into TimeSpan
            settingsValue.SetValue(TimeSpan.FromSeconds((int) Long.parseLong(xmlValue) * 60).getMilliSeconds());
        }
    }

    /**
     * Shared form for early rejections: a failure with the given text that never asks for a
     * resend.
     */
    private SendMessageResult Failure(String message) {
        SendMessageResult result = new SendMessageResult();
        result.Message = message;
        result.Result = SendResult.Failure;
        result.ShouldResend = false;

        return result;
    }
}
