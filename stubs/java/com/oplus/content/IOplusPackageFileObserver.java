// Stand-in for the device's observer of document copies (com.oplus.content.IOplusPackageFileObserver),
// told by android.content.pm.OplusPackageManager.copyDocumentFile how a copy ended (0: copied).
package com.oplus.content;

public interface IOplusPackageFileObserver {
    void onFileCopyEvent(String fileName, int result);
}
