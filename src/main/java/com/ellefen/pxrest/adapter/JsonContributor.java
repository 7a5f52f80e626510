package com.ellefen.pxrest.adapter;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ellefen.pxrest.scanner.ScanOptions;

/**
 * Writes properties into a shared JSON object; options may be null.
 */
interface JsonContributor
{
    // node - the node into which properties are written
    void contribute (
        ObjectNode node, ScanOptions options);
}
