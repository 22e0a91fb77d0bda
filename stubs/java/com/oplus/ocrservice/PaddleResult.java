/* Stand-in for the older OCR service's PaddleResult: the answer of an engine that this app creates but
 * whose answers it does not read, so it carries nothing here. */
package com.oplus.ocrservice;

public class PaddleResult {
}
