package de.ixnovo.halloServer.messages;

/**
 * Message prefix of protocol version 2 (B2Connection.anfragen2); same fields and layout as
 * MsgPrefix.
 */
public class MsgPrefix2 extends MsgPrefix {
}
