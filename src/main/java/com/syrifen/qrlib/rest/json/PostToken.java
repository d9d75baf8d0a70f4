package com.syrifen.qrlib.rest.json;

/**
 * The element of Service.postToken's body.
 */
public class PostToken {
}
