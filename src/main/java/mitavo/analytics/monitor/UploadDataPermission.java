/*
 * Turns the analytics server's XML reply into a permission for large-file uploads.
 * ParseFromXmlString finds the LogFileLocation element and treats a non-empty url attribute as
 * permission to upload. It sets the expiry to the given uptime plus the policy's setup cache time.
 * For http or https urls, ParseUploadMethod builds an HttpUpload carrying the element's headers
 * and its decoded body template.
 */
package mitavo.analytics.monitor;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.HashMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class UploadDataPermission {

  TimeSpan IsValidUntil;
  boolean IsLargeFilesAllowed;
  IUploadMethod Uploader;

  /**
   * True only when the given time is past IsValidUntil and large files are not allowed.
   */
  public boolean IsBlocked(TimeSpan time) {
    return time.IsGreaterThan(this.IsValidUntil) && !this.IsLargeFilesAllowed;
  }

  static UploadDataPermission ParseFromXmlString(String data, TimeSpan time, MonitorPolicy policy,
      ILogAnalyticsMonitor log) throws Throwable {
    UploadDataPermission permission = new UploadDataPermission();
    ByteArrayInputStream stream = null;
    try {
      stream = new ByteArrayInputStream(data.getBytes());
      XmlReader xml = new XmlReader(stream);
      Node location = xml.GetNode("//LogFileLocation");
      // A missing or non-element LogFileLocation yields null rather than a denied permission, so
      // the caller treats it as a failed query.
      if (location == null || location.getNodeType() != Node.ELEMENT_NODE)
        return null;
      Element element = (Element) location;
      String uri = element.getAttribute("url");
      // An absent or empty url attribute means large uploads are denied, and the permission is
      // still returned so the denial can be cached.
      permission.IsLargeFilesAllowed = !StringUtil.IsNullOrEmpty(uri);
      // For example, uptime 100 s and a cache setting of 300 give an expiry of 400 s uptime.
      permission.IsValidUntil =
          time.Add(TimeSpan.FromSeconds(policy.SettingsRestrictions.MaxLargeDataSetupCacheTimeInSeconds
              .Value().intValue()));

      if (permission.IsLargeFilesAllowed == false)
        return permission;

      permission.Uploader = ParseUploadMethod(xml, element, uri, log);
      return permission;
    } finally {
      stream.close();
    }
  }

  private static IUploadMethod ParseUploadMethod(XmlReader xml, Element location, String uriString,
      ILogAnalyticsMonitor log) {
    try {
      URI uri = URI.create(uriString);
      // A relative url has no scheme, so getScheme returns null and toLowerCase throws; the catch
      // below logs it and returns null.
      String scheme = uri.getScheme().toLowerCase();
      if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
        HttpUpload result = new HttpUpload();
        result.Uri = uri;

        result.Headers = new HashMap<String, String>();
        // The path is evaluated relative to the LogFileLocation element. Headers with an empty
        // name or value are skipped, and a repeated name keeps its last value.
        NodeList headers = xml.GetNodeSet("Headers/Header", location);
        if (headers != null)
          for (int i = 0; i < headers.getLength(); i++) {
            Node node = headers.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE)
              continue;
            Element el = (Element) node;
            String name = el.getAttribute("name");
            String value = el.getAttribute("value");
            if (StringUtil.IsNullOrEmpty(name) || StringUtil.IsNullOrEmpty(value))
              continue;
            result.Headers.put(name, value);
          }

        Node template = xml.GetNode("BodyTemplate", location);
        if (template != null && template.getNodeType() == Node.ELEMENT_NODE) {
          result.BodyEncoding = ((Element) template).getAttribute("bodyencoding");
          String text = XmlUtil.ReadElementText(((Element) template));
          // The element text is Base64 and is decoded as UTF-8 into the body template; an element
          // without text leaves Template null.
          result.Template =
              text == null ? null : new String(StringUtil.FromBase64String(text), "utf8");
        }
        return result;
      }

      // Other schemes leave the permission allowed but with a null Uploader.
      log.logMessage("Unknown data upload scheme: " + scheme);
      return null;
    } catch (Exception ex) {
      log.logMessage("Unable to convert large file upload schema. " + ex.getMessage());
      return null;
    }
  }
}
