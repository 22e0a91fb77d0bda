/* Stand-in for the older OCR service's PaddleEngine binder interface: the app creates this engine but
 * calls none of its methods. */
package aidl;

public interface PaddleEngine {
}
