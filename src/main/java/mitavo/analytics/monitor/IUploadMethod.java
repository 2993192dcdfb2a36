/*
 * One upload transport: build the request for an item, compute and write its body, then judge the
 * response.
 */
package mitavo.analytics.monitor;

import java.io.OutputStream;
import java.net.URLConnection;

interface IUploadMethod {
  URLConnection CreateRequest(UploadDataItem item) throws Exception;

  boolean IsSuccess(URLConnection response);

  long CalculateLength(UploadDataItem item) throws Exception;

  void OutputToStream(UploadDataItem item, OutputStream outputStream) throws Exception;
}
