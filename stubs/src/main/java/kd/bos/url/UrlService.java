/* Stand-in for the host platform's url service: the preview address of an attachment, on this machine (setting "domain"). */
package kd.bos.url;

import kd.bos.host.DataStore;

public class UrlService {

    public static String getAttachmentPreviewUrl(String path) {
        String domain = DataStore.get().getSettings().getString("domain");
        return (domain == null ? "http://localhost" : domain) + "/attachment/preview.do?path=" + path;
    }
}
