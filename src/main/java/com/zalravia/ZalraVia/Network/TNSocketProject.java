package com.zalravia.ZalraVia.Network;

/**
 * Replies to the note server's project commands.
 */
public class TNSocketProject {
}
