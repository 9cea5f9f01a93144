package de.ixnovo.halloServer.messages;

/**
 * Message prefix of protocol version 3 (B2Connection.anfragen3); same fields and layout as
 * MsgPrefix.
 */
public class MsgPrefix3 extends MsgPrefix {
}
