package com.zalravia.ZalraVia.Network;

/**
 * Replies to the note server's cat commands.
 */
public class TNSocketCat {
}
