package com.zalravia.ZalraVia.Network;

/**
 * Replies to the note server's note commands.
 */
public class TNSocketNote {
}
