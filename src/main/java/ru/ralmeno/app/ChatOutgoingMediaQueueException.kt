/*
 * An exception whose message is the string error code it carries.
 */
package ru.ralmeno.app

class ChatOutgoingMediaQueueException(val code: String) : Exception(code)
