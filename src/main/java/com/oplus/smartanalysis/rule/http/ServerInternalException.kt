/*
 * Unchecked error that is raised when the rule server returns a non-200 code.
 */
package com.oplus.smartanalysis.rule.http

class ServerInternalException(msg: String) : RuntimeException(msg)
