package com.zalravia.ZalraVia.Network;

/**
 * Replies to the note server's tag commands.
 */
public class TNSocketTag {
}
