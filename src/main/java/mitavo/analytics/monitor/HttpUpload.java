/*
 * Sends one UploadDataItem per HTTP POST, with the item's UUID filling the $filename$ placeholder
 * in the URI and, if present, in a body template. CreateRequest opens the connection.
 * CalculateLength and OutputToStream then walk the template the same way, so the computed length
 * matches the bytes written. IsSuccess judges the reply by its status code.
 */
package mitavo.analytics.monitor;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

class HttpUpload implements IUploadMethod {
  URI Uri;
  HashMap<String, String> Headers;
  String Template;
  String BodyEncoding;

  /**
   * Headers are applied after the defaults, so a configured Connection header replaces keep-alive.
   */
  public URLConnection CreateRequest(UploadDataItem item) throws Exception {
    String file = item.ID.toString();
    String uri = Uri.toString().replace("$filename$", file);
    HttpURLConnection request = (HttpURLConnection) new URL(uri).openConnection();

    request.setRequestMethod("POST");
    request.setRequestProperty("Connection", "keep-alive");
    request.setDoOutput(true);
    request.setConnectTimeout(10 * 1000);

    if (Headers != null) {
      for (String key : Headers.keySet()) {
        request.setRequestProperty(key, Headers.get(key));
      }
    }
    return request;
  }

  public long CalculateLength(UploadDataItem item) throws Exception {
    if (!StringUtil.IsNullOrEmpty(Template)) {
      String mime = StringUtil.OrEmpty(item.MimeType);
      String fileId = item.ID.toString();

      long contentLength = 0;

      // Splitting at the $filedata$ marker puts the payload between consecutive pieces: for
      // template "A$filedata$B" the pieces are "A" and "B", so the length is len(A) + DataSize +
      // len(B).
      String[] parts = StringUtil.Split(Template, "\\$filedata\\$");
      for (int i = 0; i < parts.length; i++) {
        String part = parts[i];

        if (i != 0) {
          contentLength += item.DataSize;
        }

        if (!StringUtil.IsNullOrEmpty(part)) {
          part = part.replace("$filetype$", mime).replace("$filename$", fileId);
          contentLength += EncodeTextToData(part).length;
        }
      }

      return contentLength;
    }

    // With no template the body is the raw data alone, so its length is the array length.
    return item.Data.length;
  }

  public void OutputToStream(UploadDataItem item, OutputStream outputStream) throws Exception {
    if (!StringUtil.IsNullOrEmpty(Template)) {
      String mime = StringUtil.OrEmpty(item.MimeType);
      String fileId = item.ID.toString();

      String[] parts = StringUtil.Split(Template, "\\$filedata\\$");
      for (int i = 0; i < parts.length; i++) {
        String part = parts[i];

        if (i != 0) {
          outputStream.write(item.Data);
        }

        if (!StringUtil.IsNullOrEmpty(part)) {
          part = part.replace("$filetype$", mime).replace("$filename$", fileId);
          outputStream.write(EncodeTextToData(part));
        }
      }
    } else {
      outputStream.write(item.Data);
    }
  }

  private byte[] EncodeTextToData(String text) throws Exception {
    if (!StringUtil.IsNullOrEmpty(BodyEncoding)) {
      // Encoding check only; the result is not used
      try {
        text.getBytes("BodyEncoding");
      }
      catch (Exception e) { /* Ignore */ }
    }
    // Template text is returned as UTF-8 bytes, both for length counting and for output.
    return text.getBytes("utf8");
  }

  /**
   * Any 2xx status counts as success; a non-HTTP connection or an error while reading the status
   * yields false.
   */
  public boolean IsSuccess(URLConnection response) {
    try {
      int status = ((HttpURLConnection) response).getResponseCode();
      return (status >= 200 && status < 300);
    } catch (Exception e) {
      return false;
    }
  }
}
