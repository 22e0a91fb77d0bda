/*
 * Fixes the type parameter of TypedBase to Any and adds no members.
 */
package app.base

import base.TypedBase

class BaseRecord : TypedBase<Any>()
