package routing.error

/**
 * The error form a client asks for when it starts the detection manager (DetectManager.init). The
 * tree only passes it on and names no other value, so there is one.
 */
enum class ErrorType {
    DEFAULT
}
