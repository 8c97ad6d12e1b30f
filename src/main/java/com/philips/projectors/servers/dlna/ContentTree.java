/*
 * Holds a process-wide map from id to node that ContentDirectoryService and HttpServer both read.
 * The static block puts the root under "0" with parent "-1", restricted and not writable. getNode
 * and addNode lock on the class.
 */
package com.philips.projectors.servers.dlna;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.WriteStatus;
import org.jupnp.support.model.container.Container;

import java.util.HashMap;
import java.util.Map;

/**
 * The nodes the app's own media server serves, by id; the root container has id "0".
 */
public class ContentTree {

    public static final String ROOT_ID = "0";

    private static final Map<String, ContentNode> nodes = new HashMap<String, ContentNode>();
    /**
     * Held apart so getRootNode needs no lock; the map holds this same object.
     */
    private static final ContentNode rootNode;

    static {
        Container root = new Container(ROOT_ID, "-1", "Root", MediaServer.MODEL_NAME, new DIDLObject.Class("object.container"), 0);
        root.setRestricted(true);
        root.setWriteStatus(WriteStatus.NOT_WRITABLE);
        rootNode = new ContentNode(ROOT_ID, root);
        nodes.put(ROOT_ID, rootNode);
    }

    public static ContentNode getRootNode() {
        return rootNode;
    }

    public static synchronized ContentNode getNode(String id) {
        return nodes.get(id);
    }

    public static synchronized void addNode(String id, ContentNode node) {
        // A repeated id replaces the node stored before it, the root included.
        nodes.put(id, node);
    }
}
