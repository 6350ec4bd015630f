/*
 * Runtime exception that carries a string error code alongside its message.
 */
package miniapp

class CodedException(val code: String, message: String) : RuntimeException(message)
